package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;

import io.vertx.core.Vertx;

import java.util.Collections;
import java.util.Map;

/**
 * Tells the backends about the configuration pending state of a device, as the
 * status value CONFIG_PENDING of its maintenance channel (0), on
 * "backend.notification.hmip".
 */
public class VertxNotificationUtil {

	private VertxNotificationUtil() {
	}

	/**
	 * Sends the CONFIG_PENDING status as the properties
	 * Notify.Channel.Status.Atomic (default true) and
	 * Notify.Channel.Status.Transaction (default false) say.
	 *
	 * @param vertx
	 *            the Vert.x instance
	 * @param device
	 *            the device
	 */
	public static void createAndSendConfigPending(Vertx vertx, IDevice device) {
		createAndSendConfigPending(vertx, device,
				Boolean.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Atomic", "true")),
				Boolean.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Transaction", "false")));
	}

	/**
	 * Sends the CONFIG_PENDING status.
	 *
	 * @param vertx
	 *            the Vert.x instance
	 * @param device
	 *            the device
	 * @param atomic
	 *            true to send it as a RECEIVED_STATUS_DATA notification of
	 *            channel 0
	 * @param transaction
	 *            true to send it as a RECEIVED_STATUS_DATA_TRANSACTION
	 *            notification
	 */
	public static void createAndSendConfigPending(Vertx vertx, IDevice device, Boolean atomic, Boolean transaction) {
		Map<String, Object> values = Collections.<String, Object> singletonMap("CONFIG_PENDING",
				device.isAnyConfigurationTransmissionPending());
		String accessPointId = device.getAccessPoint() == null ? null : device.getAccessPoint().getID();
		if (Boolean.TRUE.equals(atomic)) {
			vertx.eventBus().publish("backend.notification.hmip",
					new DeviceChannelValuesNotificationDTO(accessPointId, device.getID(), 0, "event", -1,
							BackendNotificationType.RECEIVED_STATUS_DATA, values).toJson());
		}
		if (Boolean.TRUE.equals(transaction)) {
			vertx.eventBus().publish("backend.notification.hmip",
					new DeviceChannelsValuesNotificationDTO(accessPointId, device.getID(), "event", -1,
							BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION,
							Collections.<Integer, Map<String, Object>> singletonMap(0, values)).toJson());
		}
	}
}
