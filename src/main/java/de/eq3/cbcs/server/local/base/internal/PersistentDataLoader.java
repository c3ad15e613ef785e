package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;

/**
 * Loads the stored data at start: has the persistence ("persistence.hmip") load
 * all access points, then all devices. Loading the devices fulfils the condition
 * "persistent.data.loaded". The verticle counts as started once both are loaded.
 */
public class PersistentDataLoader extends AbstractVerticle {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(PersistentDataLoader.class);

	private static final String QUEUE_PERSISTENCE_HMIP = "persistence.hmip";

	@Override
	public void start(Promise<Void> startPromise) {
		vertx.eventBus().send(QUEUE_PERSISTENCE_HMIP,
				new PersistenceBaseCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_ACESS_POINTS).toJson(),
				accessPoints -> {
					if (accessPoints.failed()) {
						logger.error("SYSTEM: loading the access points failed", accessPoints.cause());
						startPromise.fail(accessPoints.cause());
						return;
					}
					vertx.eventBus().send(QUEUE_PERSISTENCE_HMIP,
							new PersistenceBaseCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICES)
									.toJson(),
							devices -> {
								if (devices.failed()) {
									logger.error("SYSTEM: loading the devices failed", devices.cause());
									startPromise.fail(devices.cause());
									return;
								}
								startPromise.complete();
							});
				});
	}
}
