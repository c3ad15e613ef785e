package de.eq3.cbcs.lib.remotecommadapter.vertx;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;

/**
 * Decides whether a remote access point may connect (VERTICLE_HAP_AUTHORISATION_HANDLER): on "access.point.authorise"
 * ({AccessPointId}) it answers {Authorised}, false for an access point on the black list. Whether the access point is
 * genuine is then the key server's question (HAPKeyServerWorker).
 */
public class HAPAuthorisationHandler extends AbstractVerticle {

	@Override
	public void start() {
		vertx.eventBus().<JsonObject>consumer("access.point.authorise", message -> message.reply(new JsonObject().put(
				"Authorised", !vertx.sharedData().getLocalMap(EventBusObjectIdentifier.SHARED_MAP_HMIP_ACCESSPOINTID_BLACKLIST)
						.keySet().contains(message.body().getString("AccessPointId")))));
	}
}
