/*
 * Backs a config interface with a dynamic proxy whose getter, is and setter calls map to the keys
 * of one JSON object kept in memory. The constructor reads the file once and registers a shutdown
 * hook. After that, every setter changes the tree and writes the whole file at once. Getters
 * convert the stored node to the method's generic return type. The unsaved flag is shared by
 * setters, write and the hook under this object's lock, so the hook writes only when the last
 * write failed.
 */
package org.jalvirix.storage.config.handler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Backs a config interface proxy with one JSON object file. getFoo()/isFoo() read key "foo" and
 * give the stored value, else the type default (null, 0, false). setFoo(v) stores key "foo" and writes the file at once; the shutdown hook, while
 * enabled, saves only what such a write failed to save.
 */
public class StorageHandler<T> implements InvocationHandler {
    private final File       file;
    private final Class<T>   configInterface;
    private final T          proxy;
    private final ObjectNode values;
    /**
     * Read by the shutdown hook thread, hence volatile.
     */
    private volatile boolean saveInShutdownHookEnabled = true;
    private volatile boolean allowWriteDefaultObjects  = true;
    /**
     * True after a setter changed the tree and before a write succeeded; guarded by this object's
     * lock.
     */
    private boolean          unsaved                   = false;

    public StorageHandler(final File file, final Class<T> configInterface) {
        this.file = file;
        this.configInterface = configInterface;
        final ObjectMapper mapper = JSonStorage.getMapper();
        ObjectNode values = mapper.createObjectNode();
        // A missing file, or a path that is a folder, leaves the tree empty, so every getter
        // returns its default.
        if (file.isFile()) {
            try {
                final JsonNode node = mapper.readTree(file);
                // Valid JSON that is not an object, such as an array, is dropped and the tree
                // starts empty.
                if (node instanceof ObjectNode) {
                    values = (ObjectNode) node;
                }
            } catch (final IOException e) {
                LoggerFactory.getDefaultLogger().log(e);
            }
        }
        this.values = values;
        this.proxy = configInterface.cast(Proxy.newProxyInstance(configInterface.getClassLoader(), new Class<?>[] { configInterface }, this));
        // Each handler adds its own hook thread, so creating many handlers adds many hooks.
        Runtime.getRuntime().addShutdownHook(new Thread("Save " + file) {
            @Override
            public void run() {
                if (StorageHandler.this.saveInShutdownHookEnabled && StorageHandler.this.isUnsaved()) {
                    try {
                        StorageHandler.this.write();
                    } catch (final IOException e) {
                        LoggerFactory.getDefaultLogger().log(e);
                    }
                }
            }
        });
    }

    public T get() {
        return this.proxy;
    }

    public void setSaveInShutdownHookEnabled(final boolean enabled) {
        this.saveInShutdownHookEnabled = enabled;
    }

    /**
     * With false, a file that would hold only default values is not written (an existing one is
     * deleted).
     */
    public void setAllowWriteDefaultObjects(final boolean allow) {
        this.allowWriteDefaultObjects = allow;
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final String name = method.getName();
        final int argc = args == null ? 0 : args.length;
        // Checked before the Object methods, so ConfigInterface._getStorageHandler() returns this
        // handler.
        if (name.equals("_getStorageHandler") && argc == 0) {
            return this;
        } else if (method.getDeclaringClass() == Object.class) {
            if (name.equals("equals")) {
                return proxy == args[0];
            } else if (name.equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            // toString gives the interface name followed by the indented JSON of all values.
            return this.configInterface.getName() + JSonStorage.toString(this.values);
        } else if (argc == 0 && name.startsWith("get") && name.length() > 3) {
            return this.read(method, key(name.substring(3)));
        } else if (argc == 0 && name.startsWith("is") && name.length() > 2) {
            return this.read(method, key(name.substring(2)));
        } else if (argc == 1 && name.startsWith("set") && name.length() > 3) {
            // The lock keeps the change and the unsaved flag together against a concurrent read,
            // write or hook.
            synchronized (this) {
                this.values.set(key(name.substring(3)), JSonStorage.getMapper().valueToTree(args[0]));
                this.unsaved = true;
            }
            try {
                // A failed write is only logged: unsaved stays true, so the shutdown hook tries
                // again at exit.
                this.write();
            } catch (final IOException e) {
                LoggerFactory.getDefaultLogger().log(e);
            }
            return null;
        }
        // Any other method, such as a setter with two arguments or a bare get(), throws.
        throw new UnsupportedOperationException(method.toString());
    }

    /**
     * Only the first letter is lowered: "MaxSize" gives "maxSize", "URL" gives "uRL".
     */
    private static String key(final String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private Object read(final Method method, final String key) {
        final JsonNode node;
        synchronized (this) {
            node = this.values.get(key);
        }
        // An explicit JSON null for a primitive getter falls through to the default: "count": null
        // read by int getCount() gives 0.
        if (node != null && !(node.isNull() && method.getReturnType().isPrimitive())) {
            final ObjectMapper mapper = JSonStorage.getMapper();
            return mapper.convertValue(node, mapper.constructType(method.getGenericReturnType()));
        }
        return defaultValue(method.getReturnType());
    }

    private static Object defaultValue(final Class<?> type) {
        // A one-element primitive array holds the zero value, so int gives 0 and boolean gives
        // false; void and object types give null.
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }

    private synchronized boolean isUnsaved() {
        return this.unsaved;
    }

    private synchronized boolean holdsOnlyDefaults() {
        for (final Map.Entry<String, JsonNode> e : this.values.properties()) {
            final JsonNode v = e.getValue();
            // Null, numeric zero and false count as defaults; strings, objects and arrays do not.
            // An empty tree counts as defaults only.
            if (!(v.isNull() || v.isNumber() && v.asDouble() == 0 || v.isBoolean() && !v.asBoolean())) {
                return false;
            }
        }
        return true;
    }

    public synchronized void write() throws IOException {
        // With defaults not allowed, such a tree deletes the file instead of writing it, and still
        // counts as saved.
        if (!this.allowWriteDefaultObjects && this.holdsOnlyDefaults()) {
            if (this.file.exists() && !this.file.delete()) {
                throw new IOException("Could not delete " + this.file);
            }
            this.unsaved = false;
            return;
        }
        // mkdirs may fail silently; writeValue then throws the IOException.
        final File parent = this.file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        JSonStorage.getMapper().writerWithDefaultPrettyPrinter().writeValue(this.file, this.values);
        // Cleared only after writeValue returned, so a throwing write leaves the flag set.
        this.unsaved = false;
    }
}
