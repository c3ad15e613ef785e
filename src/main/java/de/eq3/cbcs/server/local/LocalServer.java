package de.eq3.cbcs.server.local;

import de.eq3.cbcs.legacy.bidcos.rpc.BidCosRpcServer;
import de.eq3.cbcs.server.local.base.LocalServerBase;
import de.eq3.cbcs.vertx.eventbus.shell.EventBusConsole;

/**
 * Starts the Homematic IP server. The only argument is the properties file.
 * The legacy BidCos-RPC interface ({@link BidCosRpcServer}) serves the CCU.
 * Commands typed on stdin go to the {@link EventBusConsole}; the end of stdin
 * ends only the console. Ctrl-C stops the server.
 */
public class LocalServer {

	public static void main(String[] args) throws Exception {
		LocalServerBase server = new LocalServerBase(args);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		server.start();
		new BidCosRpcServer(server.getVertx()).start();
		new EventBusConsole(server.getVertx(), System.in, System.out).start();
		Thread.currentThread().join();
	}
}
