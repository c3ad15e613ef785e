package de.eq3.cbcs.lib.remotecommadapter.vertx;

import de.eq3.cbcs.lib.remotecommadapter.device.WebSocketDataHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The WebSocket server of the remote access points (VERTICLE_HAP_WEBSOCKET_CONNECTOR) on "AccessPoint.WebSocket.Port"
 * (default 9292) of "AccessPoint.WebSocket.Host" (default all addresses); it fulfils "connector.open". An access
 * point connects to the path "/&lt;its SGTIN&gt;"; the HAPAuthorisationHandler decides on "access.point.authorise"
 * whether it may. An admitted socket is entered into the lookup ("access.point.lookup.add"), its frames go to a
 * {@link WebSocketDataHandler}, and the watchdog starts to watch it. The socket of an access point is closed on
 * "access.point.connection.terminate"; when it closes, the access point leaves the lookup.
 */
public class HAPWebSocketConnector extends AbstractVerticle {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HAPWebSocketConnector.class);

	private final Map<String, ServerWebSocket> sockets = new HashMap<>();
	private HttpServer server;

	@Override
	public void start(Promise<Void> startPromise) {
		String sgtinCrrfd = HAPWebSocketManager.getCrrfdSgtin();
		vertx.eventBus().<JsonObject>consumer("access.point.connection.terminate", message -> {
			ServerWebSocket socket = sockets.get(message.body().getString("AccessPointId"));
			if (socket != null) {
				socket.close();
			}
		});
		server = vertx.createHttpServer().websocketHandler(socket -> {
			String sgtin = socket.path().substring(1).toUpperCase();
			if (!sgtin.matches("[0-9A-F]{24}")) {
				socket.reject(404);
				return;
			}
			Promise<Integer> handshake = Promise.promise();
			socket.setHandshake(handshake.future());
			vertx.eventBus().<JsonObject>request("access.point.authorise", new JsonObject().put("AccessPointId", sgtin),
					reply -> {
						if (reply.failed() || !reply.result().body().getBoolean("Authorised", false)) {
							logger.info("AP {}: connection refused", sgtin);
							handshake.complete(403);
							return;
						}
						handshake.complete(101);
						ServerWebSocket previous = sockets.put(sgtin, socket);
						if (previous != null) {
							previous.close();
						}
						long now = System.currentTimeMillis();
						vertx.eventBus().send("access.point.lookup.add", new JsonObject().put("AccessPointId", sgtin)
								.put("WebSocketHandlerId", socket.binaryHandlerID()));
						vertx.eventBus().send("access.point.watchdog.event",
								new JsonObject().put("AccessPointId", sgtin).put("Timestamp", now));
						socket.handler(new WebSocketDataHandler(vertx, socket.binaryHandlerID(), sgtinCrrfd));
						socket.closeHandler(closed -> {
							if (sockets.remove(sgtin, socket)) {
								logger.info("AP {}: connection closed", sgtin);
								vertx.eventBus().send("access.point.lookup.delete",
										new JsonObject().put("AccessPointId", sgtin));
							}
						});
						logger.info("AP {}: connected", sgtin);
					});
		});
		String host = ServiceProperties.get("AccessPoint.WebSocket.Host", "0.0.0.0");
		server.listen(ServiceProperties.getInt("AccessPoint.WebSocket.Port", 9292), host, listening -> {
			if (listening.succeeded()) {
				logger.info("SYSTEM: access point WebSocket on port {}", listening.result().actualPort());
				opened();
				startPromise.complete();
			} else {
				startPromise.fail(listening.cause());
			}
		});
	}

	@EnsuresCondition("connector.open")
	private void opened() {
		Condition.fulfilled(this);
	}

	@Override
	public void stop() {
		server.close();
	}
}
