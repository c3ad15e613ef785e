package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderDeviceTypeCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;

/**
 * Loads the firmware images at start: once the stored devices are loaded ("persistent.data.loaded"), it has the
 * firmware update loader ("firmware.update.loader.command") load the newest image of every device type, and logs
 * how many it loaded.
 */
@WaitForCondition("persistent.data.loaded")
public class FirmwareUpdateInitialization extends AbstractVerticle {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(FirmwareUpdateInitialization.class);

	@Override
	public void start() throws Exception {
		super.start();
		vertx.eventBus().<JsonObject>send(EventBusObjectIdentifier.QUEUE_FIRMWARE_UPDATE_LOADER_COMMAND,
				new FirmwareLoaderDeviceTypeCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL, null)
						.toJson(),
				reply -> {
					if (reply.succeeded()) {
						logger.info("SYSTEM: {} firmware images loaded", reply.result().body().getInteger("COUNT"));
					} else {
						logger.warn("SYSTEM: loading the firmware images failed", reply.cause());
					}
				});
	}
}
