/*
 * Immutable description of a proxy: type, host, port and optional credentials, with value equality
 * over all five fields. getStorable copies each field into an HTTPProxyStorable and keeps the type
 * as its enum name.
 */
package org.jalvirix.utils.net.httpconnection;

/**
 * How a connection is made: directly (NONE, DIRECT) or through an HTTP or SOCKS proxy, with
 * optional credentials. Immutable; equal proxies are the same key in the proxy caches.
 */
public class HTTPProxy {

    public static enum TYPE {
        NONE,
        DIRECT,
        HTTP,
        SOCKS
    }

    /**
     * Shared direct setting with no host, so toString prints just "NONE".
     */
    public static final HTTPProxy NONE = new HTTPProxy(TYPE.NONE, null, 0, null, null);

    private final TYPE   type;
    private final String host;
    private final int    port;
    private final String user;
    private final String pass;

    public HTTPProxy(TYPE type, String host, int port, String user, String pass) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.user = user;
        this.pass = pass;
    }

    public static HTTPProxyStorable getStorable(HTTPProxy proxy) {
        final HTTPProxyStorable ret = new HTTPProxyStorable();
        ret.setType(proxy.getType().name());
        ret.setHost(proxy.getHost());
        ret.setPort(proxy.getPort());
        ret.setUser(proxy.getUser());
        ret.setPass(proxy.getPass());
        return ret;
    }

    public TYPE getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HTTPProxy)) { return false; }
        final HTTPProxy o = (HTTPProxy) obj;
        // Objects.equals lets null fields match null fields; hashCode uses the same five fields,
        // so equal proxies hash alike.
        return type == o.type && port == o.port && java.util.Objects.equals(host, o.host) && java.util.Objects.equals(user, o.user) && java.util.Objects.equals(pass, o.pass);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(type, host, port, user, pass);
    }

    @Override
    public String toString() {
        // A proxy without a host prints only its type name.
        if (host == null) { return type.name(); }
        // E.g. HTTP with user "u", host "h" and port 8080 prints "HTTP:u@h:8080"; the password is
        // never included.
        return type + ":" + (user == null ? "" : user + "@") + host + ":" + port;
    }
}
