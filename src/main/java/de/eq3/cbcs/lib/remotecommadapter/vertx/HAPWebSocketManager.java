package de.eq3.cbcs.lib.remotecommadapter.vertx;

import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteInitialCommAdapter;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * The lookup of the connected remote access points (VERTICLE_HAP_WEBSOCKET_MANAGER): "access.point.lookup.add"
 * ({AccessPointId, WebSocketHandlerId}) enters a socket, "access.point.lookup.get.by.wsid" ({WebSocketHandlerId})
 * answers {SGTIN}, and "access.point.lookup.delete" ({AccessPointId}) takes the access point out: its socket's keys
 * and counters are dropped, its adapters unregistered, and a connected access point is ACCESS_POINT_DISCONNECTED.
 */
public class HAPWebSocketManager extends AbstractVerticle {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HAPWebSocketManager.class);
	private static final String[] HANDLER_MAPS = { "access.points.connected.handlerid.wskey",
			"access.points.connected.handlerid.otkey", "access.points.connected.handlerid.sec.count.inbound",
			"access.points.connected.handlerid.sec.count.outbound", "access.points.connected.handlerid.sgtin" };

	/**
	 * @return this server's SGTIN as the remote access points know it ("Crrfd.SGTIN", with the default that
	 *         AccessPointMessageDispatcher uses)
	 */
	public static String getCrrfdSgtin() {
		return ServiceProperties.get("Crrfd.SGTIN", "3014F711A000050000000000");
	}

	/**
	 * Ends the connection of a remote access point: it leaves the lookup, and its socket is closed.
	 *
	 * @param vertx
	 *            the server's Vert.x
	 * @param sgtin
	 *            the access point
	 * @param origin
	 *            why ("connectionTerminateEventOrigin" of "access.point.connection.terminate")
	 */
	public static void endConnection(Vertx vertx, String sgtin, String origin) {
		JsonObject id = new JsonObject().put("AccessPointId", sgtin);
		vertx.eventBus().send("access.point.lookup.delete", id);
		vertx.eventBus().publish("access.point.connection.terminate",
				id.copy().put("connectionTerminateEventOrigin", origin));
	}

	@Override
	public void start() {
		LocalMap<String, String> sgtinToHandlerId = vertx.sharedData().getLocalMap("access.points.connected.sgtin.handlerid");
		LocalMap<String, String> handlerIdToSgtin = vertx.sharedData().getLocalMap("access.points.connected.handlerid.sgtin");
		vertx.eventBus().<JsonObject>consumer("access.point.lookup.add", message -> {
			sgtinToHandlerId.put(message.body().getString("AccessPointId"), message.body().getString("WebSocketHandlerId"));
			handlerIdToSgtin.put(message.body().getString("WebSocketHandlerId"), message.body().getString("AccessPointId"));
		});
		vertx.eventBus().<JsonObject>consumer("access.point.lookup.get.by.wsid", message -> message
				.reply(new JsonObject().put("SGTIN", handlerIdToSgtin.get(message.body().getString("WebSocketHandlerId")))));
		vertx.eventBus().<JsonObject>consumer("access.point.lookup.delete", message -> {
			String sgtin = message.body().getString("AccessPointId");
			String handlerId = sgtinToHandlerId.remove(sgtin);
			if (handlerId != null) {
				for (String map : HANDLER_MAPS) {
					vertx.sharedData().getLocalMap(map).remove(handlerId);
				}
			}
			HomeMaticIPTRXRemoteInitialCommAdapter initialAdapter = vertx.sharedData()
					.<String, HomeMaticIPTRXRemoteInitialCommAdapter>getLocalMap("access.points.connected.sgtin.initial.com.adapter")
					.remove(sgtin);
			if (initialAdapter != null) {
				initialAdapter.unregister();
			}
			ICommunicationAdapter adapter = vertx.sharedData()
					.<String, ICommunicationAdapter>getLocalMap("localserver.hmip.trx.comm.adapter").remove(sgtin);
			if (adapter instanceof HomeMaticIPTRXCommAdapter) {
				((HomeMaticIPTRXCommAdapter) adapter).close();
			}
			ShareableHMIPAccessPoint accessPoint = vertx.sharedData()
					.<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(sgtin);
			if (accessPoint != null && accessPoint.isConnected()) {
				accessPoint.setConnected(false);
				vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(sgtin,
						"event", -1, BackendNotificationType.ACCESS_POINT_DISCONNECTED).toJson());
			}
			logger.info("AP {}: left the lookup", sgtin);
		});
	}
}
