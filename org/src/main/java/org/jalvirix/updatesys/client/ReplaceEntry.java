package org.jalvirix.updatesys.client;

/**
 * A relative path starting with key (like ".%ProgramData") stands for the absolute directory
 * value.
 */
public class ReplaceEntry {
    private final String key;
    private final String value;

    public ReplaceEntry(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
