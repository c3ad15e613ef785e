package de.eq3.cbcs.lib.remotecommadapter.vertx;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

/**
 * The key exchange of a remote access point that connects as a LAN router of a master (WORKER_HAP_ROUTER_KEYSERVER):
 * its connection accept is computed by the master's coprocessor (GetConnectionDataCommand), not by the key server;
 * on "keyserver.out.hmip.router" ({AccessPointId, FrameData}) this worker hands that accept to the router's socket.
 */
public class HAPRouterKeyServerWorker extends AbstractVerticle {

	@Override
	public void start() {
		vertx.eventBus().<JsonObject>consumer(EventBusObjectIdentifier.QUEUE_KEYSERVER_REQUEST_HMIP_ROUTER, message -> {
			String handlerId = vertx.sharedData().<String, String>getLocalMap("access.points.connected.sgtin.handlerid")
					.get(message.body().getString("AccessPointId"));
			if (handlerId != null) {
				vertx.eventBus().send(handlerId, Buffer.buffer(message.body().getBinary("FrameData")));
			}
		});
	}
}
