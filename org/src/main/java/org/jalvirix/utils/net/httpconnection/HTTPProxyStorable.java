/*
 * Mutable bean that mirrors HTTPProxy's fields for storage through the Storable interface;
 * HTTPProxy.getStorable fills it. The type is a plain string holding a TYPE constant name, and the
 * password is kept as given.
 */
package org.jalvirix.utils.net.httpconnection;

import org.jalvirix.storage.Storable;

/**
 * The stored form of an HTTPProxy (type is the HTTPProxy.TYPE name).
 */
public class HTTPProxyStorable implements Storable {

    private String type;
    private String host;
    private int    port;
    private String user;
    private String pass;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }
}
