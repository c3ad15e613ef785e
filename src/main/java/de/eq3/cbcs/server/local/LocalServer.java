package de.eq3.cbcs.server.local;

import de.eq3.cbcs.server.local.base.LocalServerBase;

/**
 * Starts the Homematic IP server. The only argument is the properties file.
 * Ctrl-C stops it.
 */
public class LocalServer {

	public static void main(String[] args) throws Exception {
		LocalServerBase server = new LocalServerBase(args);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		server.start();
		Thread.currentThread().join();
	}
}
