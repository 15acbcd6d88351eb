/*
 * Builds a tree of server options, one node per path name, from the manager's stored entries, and
 * resolves a path to the options of its deepest existing node. Each stored JSON value is parsed
 * and merged with the options of every ancestor on the way down. Values that fail to parse are
 * dropped from the manager, which is then saved once.
 */
package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.utils.logging2.LogInterface;

public class CompiledServerOptions extends ServerOptionNode {

    private final ServerOptionsManager manager;
    private final LogInterface         logger;

    public CompiledServerOptions(final ServerOptionsManager serverOptionsManager) {
        super("root");
        this.manager = serverOptionsManager;
        this.logger = this.manager.getUpdateClient().getLogger();

        // In case the storage contains invalid JSon
        final ArrayList<String> removeList = new ArrayList<String>();
        for (final Map.Entry<String, String> e : this.manager.getAll().entrySet()) {
            final File f = new File(e.getKey());
            try {
                final ServerOptions so = JSonStorage.restoreFromString(e.getValue(), UpdateClient.TYPE_SERVEROPTIONS);
                this.map(f, so);
            } catch (final RuntimeException e1) {
                this.logger.log(e1);
                this.logger.info("Bad Json Format: " + e + "");

                removeList.add(e.getKey());
            }
        }

        // The manager is saved only when at least one entry was dropped, and a failed save is
        // logged without stopping the constructor.
        if (removeList.size() > 0) {
            for (final String s : removeList) {
                this.manager.getAll().remove(s);
            }
            try {
                this.manager.save();
            } catch (final UnsupportedEncodingException e1) {
                this.logger.log(e1);
            } catch (final IOException e1) {
                this.logger.log(e1);
            }

        }
    }

    public ServerOptionsManager getManager() {
        return this.manager;
    }

    /**
     * Each step merges the entry's options, as child, with that node's options, as parent, and the
     * final result is set on the last node.
     */
    private void map(final File f, ServerOptions so) {
        final List<String> path = this.getPath(f);
        ServerOptionNode node = this;
        for (final String s : path) {
            node = node.getOrCreate(s);

            so = this.merge(so, node.getServerOptions());

        }
        node.setServerOptions(so);
    }

    /**
     * Names are inserted at the front while walking up the parents, so "a/b/c.jar" yields [a, b,
     * c.jar].
     */
    private List<String> getPath(File f) {
        final LinkedList<String> ret = new LinkedList<String>();
        do {
            ret.add(0, f.getName());

            f = f.getParentFile();
        } while (f != null);
        return ret;
    }

    /**
     * For "a/b/x" with only a and a/b in the tree, this returns the options of a/b; if even the
     * first name has no node, it returns the root's options.
     */
    public ServerOptions getServerOption(final String string) {
        final List<String> path = this.getPath(new File(string));
        ServerOptionNode node = this;
        ServerOptionNode newNode = null;
        for (final String s : path) {
            newNode = node.get(s);
            if (newNode == null) {
                break;
            }
            node = newNode;
        }
        return node.getServerOptions();

    }

}
