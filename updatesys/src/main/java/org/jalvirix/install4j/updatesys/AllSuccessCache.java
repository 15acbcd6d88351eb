package org.jalvirix.install4j.updatesys;

import java.util.HashSet;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * Proxies that worked; Webinstaller hands one instance to every proxy selector it creates.
 */
public class AllSuccessCache extends HashSet<HTTPProxy> {
	private static final long serialVersionUID = 1L;
}
