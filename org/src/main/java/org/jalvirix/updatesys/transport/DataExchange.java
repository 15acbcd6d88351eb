package org.jalvirix.updatesys.transport;

/**
 * One request to the update server. Its endpoint is the lowercased class name, and every public
 * get&lt;Xxx&gt;UrlParameter() becomes the URL parameter xxx. T is the answer's type.
 */
public class DataExchange<T> {
    /**
     * @return null to build the standard URL
     */
    public String buildCustomURL() throws InterruptedException {
        return null;
    }
}
