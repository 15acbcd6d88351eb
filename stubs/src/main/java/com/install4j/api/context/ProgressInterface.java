package com.install4j.api.context;

/**
 * Stand-in for install4j's ProgressInterface (install4j is a host program that no registry serves).
 */
public interface ProgressInterface {
	void setPercentCompleted(int percent);

	void setStatusMessage(String message);

	void setDetailMessage(String message);

	void setIndeterminateProgress(boolean indeterminate);
}
