package org.jalvirix.updatesys.client.lastchance;

/**
 * A fix the server names in a LASTCHANCE answer; the client creates it and runs it with itself as
 * the parameter.
 */
public interface LastChanceInterface {
    void runInternal(Object... parameters) throws LastChanceFailedException;
}
