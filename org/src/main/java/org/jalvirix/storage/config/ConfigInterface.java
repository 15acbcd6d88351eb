package org.jalvirix.storage.config;

import org.jalvirix.storage.config.handler.StorageHandler;

/**
 * Every interface given to JsonConfig.create extends this one.
 */
public interface ConfigInterface {

    StorageHandler<?> _getStorageHandler();
}
