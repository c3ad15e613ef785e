package de.eq3.cbcs.lib.remotecommadapter.vertx;

import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the remote access points (VERTICLE_HAP_WATCHDOG): every frame of an access point is noted on
 * "access.point.watchdog.event" ({AccessPointId, Timestamp}). A third of "AccessPoint.Watchdog.Timeout" (seconds,
 * default 60) after its last frame the access point is pinged ("PingAccessPoint"; it answers with a pong); after the
 * whole timeout without a frame its connection is ended (lookup delete and "access.point.connection.terminate").
 */
public class HAPWatchdog extends AbstractVerticle {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HAPWatchdog.class);

	private final Map<String, Long> lastFrames = new HashMap<>();

	@Override
	public void start() {
		long timeout = ServiceProperties.getInt("AccessPoint.Watchdog.Timeout", 60) * 1000L;
		byte[] sgtinCrrfd = ByteArrayUtils.getBytes(HAPWebSocketManager.getCrrfdSgtin());
		vertx.eventBus().<JsonObject>consumer("access.point.watchdog.event", message -> lastFrames
				.put(message.body().getString("AccessPointId"), message.body().getLong("Timestamp")));
		vertx.eventBus().<JsonObject>consumer("access.point.connection.terminate",
				message -> lastFrames.remove(message.body().getString("AccessPointId")));
		vertx.setPeriodic(Math.max(timeout / 6, 100), timer -> {
			long now = System.currentTimeMillis();
			lastFrames.entrySet().removeIf(entry -> {
				String sgtin = entry.getKey();
				if (now - entry.getValue() > timeout) {
					logger.info("AP {}: silent for {} ms, connection ended", sgtin, now - entry.getValue());
					HAPWebSocketManager.endConnection(vertx, sgtin, "connectionTerminateReasonWatchdog");
					return true;
				}
				if (now - entry.getValue() > timeout / 3) {
					vertx.eventBus().send("access.point.outgoing", new JsonObject().put("AccessPointId", sgtin)
							.put("FrameData", AccessPointFrameFactory.createPINGPayload(sgtin, sgtinCrrfd))
							.put("DirectCommand", "PingAccessPoint"));
				}
				return false;
			});
		});
	}
}
