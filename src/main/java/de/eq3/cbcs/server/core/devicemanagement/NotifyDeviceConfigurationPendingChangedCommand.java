package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;

import io.vertx.core.Vertx;

/**
 * Task: update the device's link configuration pending flag and tell the
 * backends the device's configuration pending state
 * (DEVICE_CONFIGURATION_PENDING_CHANGED, and the CONFIG_PENDING status value) on
 * "backend.notification.hmip".
 */
public class NotifyDeviceConfigurationPendingChangedCommand extends AbstractObjectModelCommand {

	private final Vertx vertx;
	private final IDevice device;

	/**
	 * @param vertx
	 *            the Vert.x instance to publish on
	 * @param device
	 *            the device
	 */
	public NotifyDeviceConfigurationPendingChangedCommand(Vertx vertx, IDevice device) {
		this.vertx = vertx;
		this.device = device;
	}

	@Override
	public boolean executeCommand() {
		device.updateLinkConfigPending();
		String accessPointId = device.getAccessPoint() == null ? null : device.getAccessPoint().getID();
		vertx.eventBus().publish("backend.notification.hmip",
				new DeviceConfigurationPendingNotificationDTO(accessPointId, device.getID(), "event", -1,
						BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
						device.isAnyConfigurationTransmissionPending()).toJson());
		VertxNotificationUtil.createAndSendConfigPending(vertx, device);
		return true;
	}

	@Override
	public String toString() {
		return "NotifyDeviceConfigurationPendingChangedCommand [" + device.getID() + "]";
	}
}
