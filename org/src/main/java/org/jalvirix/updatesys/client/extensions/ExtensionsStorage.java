package org.jalvirix.updatesys.client.extensions;

import org.jalvirix.storage.config.ConfigInterface;

/**
 * The extension ids ExtensionManager keeps (lowercased), one JSON file per application.
 */
public interface ExtensionsStorage extends ConfigInterface {

    String[] getInstalled();

    void setInstalled(String[] ids);

    String[] getRequestedInstalls();

    void setRequestedInstalls(String[] ids);

    String[] getRequestedUninstalls();

    void setRequestedUninstalls(String[] ids);
}
