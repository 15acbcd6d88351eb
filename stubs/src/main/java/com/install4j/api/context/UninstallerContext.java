package com.install4j.api.context;

/**
 * Stand-in for install4j's UninstallerContext (install4j is a host program that no registry
 * serves).
 */
public interface UninstallerContext extends Context {
}
