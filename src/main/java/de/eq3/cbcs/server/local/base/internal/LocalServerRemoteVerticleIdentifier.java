/*
 * Holds the fully qualified class names of the verticles and workers for remote access points as
 * string constants, so that they can be deployed by name.
 */
package de.eq3.cbcs.server.local.base.internal;

/**
 * Class names of the verticles that serve remote access points, deployed by
 * name.
 */
public class LocalServerRemoteVerticleIdentifier {

	/**
	 * Ends with a dot, so appending a simple class name gives a full class name; the dispatcher
	 * and LAN routing names lie in other packages and are spelled out.
	 */
	private static final String PACKAGE = "de.eq3.cbcs.lib.remotecommadapter.vertx.";

	public static final String VERTICLE_HAP_AUTHORISATION_HANDLER = PACKAGE + "HAPAuthorisationHandler";
	public static final String VERTICLE_HAP_MESSAGE_DISPATCHER = "de.eq3.cbcs.lib.remotecommadapter.device.security.AccessPointMessageDispatcher";
	public static final String VERTICLE_HAP_WATCHDOG = PACKAGE + "HAPWatchdog";
	public static final String VERTICLE_HAP_WEBSOCKET_MANAGER = PACKAGE + "HAPWebSocketManager";
	public static final String VERTICLE_HAP_WEBSOCKET_CONNECTOR = PACKAGE + "HAPWebSocketConnector";
	public static final String WORKER_HAP_ROUTER_KEYSERVER = PACKAGE + "HAPRouterKeyServerWorker";
	public static final String WORKER_HAP_KEYSERVER = PACKAGE + "HAPKeyServerWorker";
	public static final String VERTICLE_REMOTE_COMM_ADAPTER_INTIALIZATION = PACKAGE + "RemoteCommAdapterInitialization";
	public static final String VERTICLE_REMOTE_COMM_ADAPTER_FINALIZATION = PACKAGE + "RemoteCommAdapterFinalization";
	public static final String WORKER_LAN_ROUTING = "de.eq3.cbcs.lib.lanrouting.LanRoutingWorker";

	/**
	 * Never instantiated; only the constants are used.
	 */
	private LocalServerRemoteVerticleIdentifier() {
	}
}
