package org.jalvirix.install4j.updatesys;

import java.util.HashMap;
import java.util.Set;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * Proxies that worked, by key of the proxy selector; one instance is shared by every selector of Webinstaller.
 */
public class SuccessCache extends HashMap<String, Set<HTTPProxy>> {
	private static final long serialVersionUID = 1L;
}
