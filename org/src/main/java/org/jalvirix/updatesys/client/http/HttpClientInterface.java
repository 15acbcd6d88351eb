package org.jalvirix.updatesys.client.http;

import java.io.File;
import java.net.URL;

import org.jalvirix.updatesys.transport.TransportException;

public interface HttpClientInterface {

    /**
     * Downloads url into file, resuming at the file's current length, and returns the lower-case
     * hex SHA-256 of the whole file.
     */
    String download(URL url, File file, ProgressCallback progress) throws TransportException, InterruptedException, ProxySelectorException;

    ProxySelectorInterface getProxySelector();
}
