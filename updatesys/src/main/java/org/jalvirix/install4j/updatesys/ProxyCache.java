package org.jalvirix.install4j.updatesys;

import java.util.HashMap;
import java.util.List;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * Proxy lists found, by key of the proxy selector; one instance is shared by every selector of Webinstaller.
 */
public class ProxyCache extends HashMap<String, List<HTTPProxy>> {
	private static final long serialVersionUID = 1L;
}
