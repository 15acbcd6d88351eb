package com.install4j.api.context;

/**
 * Stand-in for install4j's UserCanceledException (install4j is a host program that no registry
 * serves).
 */
public class UserCanceledException extends Exception {
}
