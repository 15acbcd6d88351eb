package org.jalvirix.updatesys.service;

/**
 * A running connect service; its version is sent as sv.
 */
public class ServiceInstallation {
    private final long version;

    public ServiceInstallation(final long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }
}
