package de.eq3.cbcs.server.local;

import de.eq3.cbcs.legacy.bidcos.rpc.BidCosRpcServer;
import de.eq3.cbcs.server.local.base.LocalServerBase;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.shell.EventBusConsole;
import de.eq3.ccu.server.internal.HMServerRouteMatcher;
import de.eq3.ccu.server.ip.internal.HmIPGatewayManagementDispatcher;
import de.eq3.ccu.server.ip.internal.HmIPGatewayManagementRequestWorker;
import de.eq3.ccu.server.ip.internal.HmIPServerRouteMatcher;
import de.eq3.tools.liblandevice.DeviceFinder;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;

/**
 * Starts the Homematic IP server. The only argument is the properties file.
 * The legacy BidCos-RPC interface ({@link BidCosRpcServer}) and the access point settings pages
 * ({@link #startAccessPointSettings(Vertx)}) serve the CCU.
 * Commands typed on stdin go to the {@link EventBusConsole}; the end of stdin
 * ends only the console. Ctrl-C stops the server.
 */
public class LocalServer {

	public static void main(String[] args) throws Exception {
		LocalServerBase server = new LocalServerBase(args);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		server.start();
		new BidCosRpcServer(server.getVertx()).start();
		startAccessPointSettings(server.getVertx());
		new EventBusConsole(server.getVertx(), System.in, System.out).start();
		Thread.currentThread().join();
	}

	/**
	 * Serves the access point settings pages: the gateway management dispatcher on the server's Vert.x, its request
	 * worker (a worker verticle: the LAN searches block) and the pages' routes over HTTP on
	 * "HMServer.Host":"HMServer.Port". LAN access points are searched at "LanDevice.Discovery.Host":
	 * "LanDevice.Discovery.Port".
	 *
	 * @param vertx
	 *            the server's Vert.x
	 * @return the routes, to be stopped
	 */
	public static HMServerRouteMatcher startAccessPointSettings(Vertx vertx) {
		DeviceFinder.setDiscoveryTarget(ServiceProperties.get("LanDevice.Discovery.Host", "255.255.255.255"),
				ServiceProperties.getInt("LanDevice.Discovery.Port", DeviceFinder.DEFAULT_PORT));
		new HmIPGatewayManagementDispatcher(vertx).initHmServerVertx(vertx);
		vertx.deployVerticle(HmIPGatewayManagementRequestWorker.class.getName(), new DeploymentOptions().setWorker(true));
		HMServerRouteMatcher routes = new HmIPServerRouteMatcher(vertx);
		routes.start(ServiceProperties.get("HMServer.Host", "0.0.0.0"), ServiceProperties.getInt("HMServer.Port", 8181),
				null);
		return routes;
	}
}
