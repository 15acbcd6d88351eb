package com.install4j.api.context;

import java.io.File;

/**
 * Stand-in for install4j's Context (install4j is a host program that no registry serves).
 */
public interface Context {
	String getMessage(String key);

	String getMessage(String key, Object... args);

	File getContentDirectory();

	ProgressInterface getProgressInterface();

	void handleCriticalException(Throwable t);

	/** true when the installer runs without a user to answer dialogs */
	boolean isUnattended();
}
