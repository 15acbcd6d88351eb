/*
 * Represents one node of a path-keyed options tree: a map from child name to child node, plus a
 * name, a parent link and the node's options. New children start with the parent's options as they
 * are at creation time. Setting options on a node merges them into every descendant recursively.
 */
package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.utils.StringUtils;

public class ServerOptionNode extends HashMap<String, ServerOptionNode> {
    private String        name;
    private ServerOptions serverOptions;
    private ServerOptionNode parent;

    public ServerOptionNode getParent() {
        return parent;
    }

    public ServerOptions getServerOptions() {
        return serverOptions;
    }

    public ServerOptionNode(String s) {
        this.name = s;
    }

    protected ServerOptions merge(ServerOptions child, ServerOptions parent) {
        return ServerOptions.merge(child, parent);

    }

    public ServerOptionNode getOrCreate(String s) {
        ServerOptionNode ret = super.get(s);
        if (ret == null) {
            ret = new ServerOptionNode(s);
            ret.setParent(this);
            // A new child takes whatever options this node holds at creation, and later changes
            // reach it through setServerOptions.
            ret.setServerOptions(getServerOptions());
            this.put(s, ret);
        }
        return ret;
    }

    /**
     * Each name from the root down gets the platform separator in front, so root, a, b gives
     * "/root/a/b" where the separator is a slash.
     */
    public String toPath() {
        StringBuilder sb = new StringBuilder();
        ArrayList<String> path = new ArrayList<String>();
        ServerOptionNode node = this;
        do {
            path.add(0, node.getName());
            node = node.getParent();
        } while (node != null);
        for (String s : path) {
            sb.append(File.separator).append(s);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each node prints its padded path and its options as JSON on one line, then appends every
        // child's output in the map's iteration order.
        sb.append(StringUtils.fillPost(toPath(), " ", 128)).append(" = ");
        sb.append(JSonStorage.toString(getServerOptions())).append("\r\n");
        for (Map.Entry<String, ServerOptionNode> s : entrySet()) {
            sb.append(s.getValue().toString());
        }
        return sb.toString();

    }

    private String getName() {
        return name;
    }

    private void setParent(ServerOptionNode serverOptionNode) {
        this.parent = serverOptionNode;

    }

    public void setServerOptions(ServerOptions so) {
        this.serverOptions = so;
        for (Map.Entry<String, ServerOptionNode> e : entrySet()) {

            // Each child's own options are merged, as child, over the new ones, and the child then
            // repeats this for its own children.
            e.getValue().setServerOptions(merge(e.getValue().getServerOptions(), so));

        }
    }
}
