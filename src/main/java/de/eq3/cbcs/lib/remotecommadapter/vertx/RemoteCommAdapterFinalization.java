package de.eq3.cbcs.lib.remotecommadapter.vertx;

import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteInitialCommAdapter;
import de.eq3.cbcs.server.core.vertx.HMIPFrameHandler;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;

/**
 * Hands an initialised remote access point over to its adapter for the transactions
 * (VERTICLE_REMOTE_COMM_ADAPTER_FINALIZATION): on "access.point.add.to.adapter" ({AccessPointId}) a new adapter of
 * the access point goes into "localserver.hmip.trx.comm.adapter", its answers and received frames go to the frame
 * handler, and the request is answered.
 */
public class RemoteCommAdapterFinalization extends AbstractVerticle {

	@Override
	public void start() {
		vertx.eventBus().<JsonObject>consumer("access.point.add.to.adapter", message -> {
			String sgtin = message.body().getString("AccessPointId");
			HomeMaticIPTRXRemoteInitialCommAdapter adapter = new HomeMaticIPTRXRemoteInitialCommAdapter(vertx, sgtin);
			HMIPFrameHandler.listenTo(vertx, adapter);
			vertx.sharedData().<String, ICommunicationAdapter>getLocalMap("localserver.hmip.trx.comm.adapter").put(sgtin,
					adapter);
			message.reply(new JsonObject().put("AccessPointId", sgtin));
		});
	}
}
