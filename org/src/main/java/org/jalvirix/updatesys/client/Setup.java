package org.jalvirix.updatesys.client;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.handler.StorageHandler;

/**
 * The settings of one update client. As a config interface a JSON file can be a Setup.
 */
public interface Setup extends ConfigInterface {
    StorageHandler<?> _getStorageHandler();

    /**
     * Absolute path of the folder the packages are installed into.
     */
    String getWorkingDirectory();

    String getUpdaterIdentifier();

    String[] getUpdateServers();

    String getTheme();

    /**
     * Base64 X.509 RSA key the package signatures are checked with; null means there is none.
     */
    String getPublicSignatureKey();

    /**
     * ms between two status requests while the server builds a package.
     */
    long getPackagePollInterval();

    int getMaxDownloadRetriesPerMirror();

    String getApplicationIdentifier();
}
