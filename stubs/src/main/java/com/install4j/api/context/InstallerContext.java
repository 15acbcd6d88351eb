package com.install4j.api.context;

/**
 * Stand-in for install4j's InstallerContext (install4j is a host program that no registry serves).
 */
public interface InstallerContext extends Context {
	Object getVariable(String name);

	void setVariable(String name, Object value);
}
