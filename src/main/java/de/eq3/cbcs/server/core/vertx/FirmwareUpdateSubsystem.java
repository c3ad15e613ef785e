package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUCommandType;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUGenericDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

/**
 * The firmware update subsystem (CoreVerticleIdentifier.VERTICLE_RFD_FIRMWARE_UPDATE_SUBSYSTEM). It takes the
 * {@link OTAUGenericDeviceCommandDTO} commands on "firmware.update.subsystem.command". START_UPDATE makes the update
 * of a device that is READY_FOR_UPDATE pending (DO_UPDATE_PENDING): the device is persisted, the new update state
 * is notified on "backend.notification.hmip" and the caller gets RESPONSE_ACK. An unknown device is answered with
 * UNKNOWN_DEVICE, any other command or state with RESPONSE_NAK.
 */
public class FirmwareUpdateSubsystem extends AbstractVerticle {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(FirmwareUpdateSubsystem.class);

	@Override
	public void start() throws Exception {
		super.start();
		vertx.eventBus().<JsonObject>consumer("firmware.update.subsystem.command", this::handleCommand);
	}

	private void handleCommand(Message<JsonObject> message) {
		OTAUGenericDeviceCommandDTO command = new OTAUGenericDeviceCommandDTO();
		command.init(message.body());
		ShareableHMIPDevice device = vertx.sharedData()
				.<String, ShareableHMIPDevice>getLocalMap("devicemanagement.hmip.devices").get(command.getDeviceId());

		BackendNotificationType result = BackendNotificationType.RESPONSE_NAK;
		if (device == null) {
			result = BackendNotificationType.UNKNOWN_DEVICE;
		} else if (command.getCommandType() == OTAUCommandType.FIRMWARE_UPDATE_COMMAND_START_UPDATE
				&& device.getUpdateState() == HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE) {
			device.setUpdateState(HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING);
			vertx.eventBus().send("persistence.hmip", new PersistenceDeviceCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID()).toJson());
			vertx.eventBus().publish("backend.notification.hmip", new DeviceUpdateStateNotificationDTO(
					command.getAccessPointId(), device.getID(), "event", -1,
					BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED, device.getUpdateState().name()).toJson());
			result = BackendNotificationType.RESPONSE_ACK;
		}
		logger.debug("AP {}: {} for device {}: {}", command.getAccessPointId(), command.getCommandType(),
				command.getDeviceId(), result);
		vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(command.getAccessPointId(),
				command.getCallerId(), command.getRequestId(), result).toJson());
	}
}
