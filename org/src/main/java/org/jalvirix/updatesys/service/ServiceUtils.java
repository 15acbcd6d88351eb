package org.jalvirix.updatesys.service;

public class ServiceUtils {
    /**
     * No connect service is part of this project, so there is never one running.
     */
    public static ServiceInstallation getRunningServiceInstallation() {
        return null;
    }
}
