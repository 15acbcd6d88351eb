package org.jalvirix.updatesys.client.serveroptions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.extensions.CompiledServerOptions;

/**
 * The server options of one application: relative path to ServerOptions JSON. The map stored in
 * the path builder's serverOptions.json is compared with the map the caller has now; getAll() is
 * the caller's map, and save() makes it the stored one.
 */
public class ServerOptionsManager {
    private static final TypeRef<TreeMap<String, String>> TYPE_MAP = new TypeRef<TreeMap<String, String>>(null) {
    };

    private final UpdateClient        updateClient;
    private final File                file;
    private final Map<String, String> all;
    private final Map<String, String> newEntries     = new TreeMap<String, String>();
    private final Map<String, String> removedEntries = new TreeMap<String, String>();

    public ServerOptionsManager(final UpdateClient updateClient, final Map<String, String> current) throws IOException {
        this.updateClient = updateClient;
        this.file = updateClient.getPathBuilder().getServerOptionsFilePath(updateClient);
        this.all = new TreeMap<String, String>(current);
        Map<String, String> stored = new TreeMap<String, String>();
        if (this.file.isFile()) {
            try {
                stored = JSonStorage.restoreFromString(updateClient.getFileSystem().readFileToString(this.file), TYPE_MAP);
            } catch (final RuntimeException e) {
                // a broken file counts as empty, so every current entry is new
                updateClient.getLogger().log(e);
            }
        }
        for (final Map.Entry<String, String> e : this.all.entrySet()) {
            if (!e.getValue().equals(stored.get(e.getKey()))) {
                this.newEntries.put(e.getKey(), e.getValue());
            }
        }
        for (final Map.Entry<String, String> e : stored.entrySet()) {
            if (!this.all.containsKey(e.getKey())) {
                this.removedEntries.put(e.getKey(), e.getValue());
            }
        }
    }

    public UpdateClient getUpdateClient() {
        return this.updateClient;
    }

    /**
     * Live: entries removed from it are gone on the next save().
     */
    public Map<String, String> getAll() {
        return this.all;
    }

    /**
     * Paths whose options were added or changed.
     */
    public Map<String, String> getNewEntries() {
        return this.newEntries;
    }

    /**
     * Paths that had stored options and have none now; the values are the old options.
     */
    public Map<String, String> getRemovedEntries() {
        return this.removedEntries;
    }

    public CompiledServerOptions compile() {
        return new CompiledServerOptions(this);
    }

    public void save() throws IOException {
        final FileAccessHandler fileSystem = this.updateClient.getFileSystem();
        fileSystem.mkdirs(this.file.getParentFile());
        fileSystem.writeToFile(this.file, JSonStorage.serializeToJson(this.all).getBytes(StandardCharsets.UTF_8));
    }
}
