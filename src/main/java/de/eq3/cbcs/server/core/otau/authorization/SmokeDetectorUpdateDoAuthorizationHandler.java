package de.eq3.cbcs.server.core.otau.authorization;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUCommandType;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUGenericDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;

/**
 * The internal authorization of a smoke detector's firmware update: the update may only start after the user has
 * confirmed it on the device (key press / smoke test, reported as RECEIVED_STATUS_DATA of channel 1 on
 * "backend.notification.hmip"). Then the update is started on "firmware.update.subsystem.command". Without a
 * confirmation within "FirmwareUpdate.SD.Authorization.Timeout" ms (default 300000) the authorization ends.
 */
public class SmokeDetectorUpdateDoAuthorizationHandler {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(SmokeDetectorUpdateDoAuthorizationHandler.class);

	private final Vertx vertx;
	private final IDevice device;
	private MessageConsumer<JsonObject> consumer;
	private long timerId;

	/**
	 * @param vertx
	 *            the Vert.x instance
	 * @param device
	 *            the smoke detector to update
	 */
	public SmokeDetectorUpdateDoAuthorizationHandler(Vertx vertx, IDevice device) {
		this.vertx = vertx;
		this.device = device;
	}

	/**
	 * Waits for the user's confirmation on the device.
	 */
	public void start() {
		consumer = vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", this::handleNotification);
		timerId = vertx.setTimer(Math.max(1, ServiceProperties.getInt("FirmwareUpdate.SD.Authorization.Timeout", 300000)),
				id -> {
					consumer.unregister();
					logger.info("Device {}: no confirmation of the firmware update on the device, authorization timed out",
							device.getID());
				});
	}

	private void handleNotification(Message<JsonObject> message) {
		BaseNotificationDTO base = new BaseNotificationDTO();
		base.init(message.body());
		if (base.getNotificationType() != BackendNotificationType.RECEIVED_STATUS_DATA) {
			return;
		}
		DeviceChannelValuesNotificationDTO notification = (DeviceChannelValuesNotificationDTO) base.getNotificationType()
				.getNotificationDTO();
		notification.init(message.body());
		if (!device.getID().equals(notification.getDeviceId()) || notification.getChannelIndex() != 1) {
			return;
		}
		vertx.cancelTimer(timerId);
		consumer.unregister();
		String accessPointId = device.getAccessPoint() != null ? device.getAccessPoint().getID()
				: notification.getAccessPointId();
		logger.debug("AP {}: device {} confirmed the firmware update", accessPointId, device.getID());
		vertx.eventBus().send("firmware.update.subsystem.command", new OTAUGenericDeviceCommandDTO("SDAuthorization", -1,
				OTAUCommandType.FIRMWARE_UPDATE_COMMAND_START_UPDATE, accessPointId, device.getID()).toJson());
	}
}
