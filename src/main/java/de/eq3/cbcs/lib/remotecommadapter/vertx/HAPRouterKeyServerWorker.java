package de.eq3.cbcs.lib.remotecommadapter.vertx;

import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;

/**
 * The key exchange of a remote access point that connects as a LAN router of a master (WORKER_HAP_ROUTER_KEYSERVER):
 * its connection accept is computed by the master's coprocessor (GetConnectionDataCommand), not by the key server.
 * On "keyserver.out.hmip.router" ({AccessPointId, FrameData}: the encrypted WSK (16), its MIC (4), the nonce (13),
 * the OTK MIC (4) and the OTK (16)) this worker sends the router the connection accept, as HAPKeyServerWorker does
 * with the key server's answer.
 */
public class HAPRouterKeyServerWorker extends AbstractVerticle {

	@Override
	public void start() {
		byte[] sgtinCrrfd = ByteArrayUtils.getBytes(HAPWebSocketManager.getCrrfdSgtin());
		vertx.eventBus().<JsonObject>consumer(EventBusObjectIdentifier.QUEUE_KEYSERVER_REQUEST_HMIP_ROUTER, message -> {
			String sgtin = message.body().getString("AccessPointId");
			byte[] data = message.body().getBinary("FrameData");
			String handlerId = vertx.sharedData().<String, String>getLocalMap("access.points.connected.sgtin.handlerid")
					.get(sgtin);
			if (handlerId != null && data.length == 53) {
				vertx.eventBus().send(handlerId, Buffer.buffer(new AccessPointFrameFactory().createAccessPointAcceptFrame(
						ByteArrayUtils.getBytes(sgtin), Arrays.copyOfRange(data, 0, 16), Arrays.copyOfRange(data, 16, 20),
						Arrays.copyOfRange(data, 20, 33), Arrays.copyOfRange(data, 33, 37), Arrays.copyOfRange(data, 37, 53),
						sgtinCrrfd)));
			}
		});
	}
}
