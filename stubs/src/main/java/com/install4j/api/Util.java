package com.install4j.api;

/**
 * Stand-in for install4j's Util (install4j is a host program that no registry serves): logs to the
 * console.
 */
public class Util {
	public static void logInfo(Object source, String message) {
		System.out.println(message);
	}

	public static void log(Throwable t) {
		t.printStackTrace();
	}
}
