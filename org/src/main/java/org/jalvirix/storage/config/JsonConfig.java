package org.jalvirix.storage.config;

import java.io.File;

import org.jalvirix.storage.config.handler.StorageHandler;
import org.jalvirix.utils.Application;

/**
 * Creates a config interface backed by one JSON file. See StorageHandler.
 */
public class JsonConfig {

    /**
     * Stored under "cfg/&lt;class name&gt;.json" in the application home.
     */
    public static <T extends ConfigInterface> T create(final Class<T> configInterface) {
        return create(Application.getResource("cfg/" + configInterface.getName() + ".json"), configInterface);
    }

    /**
     * An absolute path is used as is, a relative one is resolved in the application home.
     */
    public static <T extends ConfigInterface> T create(final String path, final Class<T> configInterface) {
        final File file = new File(path);
        return create(file.isAbsolute() ? file : Application.getResource(path), configInterface);
    }

    public static <T extends ConfigInterface> T create(final File path, final Class<T> configInterface) {
        return new StorageHandler<T>(path, configInterface).get();
    }
}
