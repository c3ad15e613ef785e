package de.eq3.cbcs.vertx.eventbus.dto.notification;

import java.util.Map;

/**
 * Notification {@link BackendNotificationType#CENTRAL_DEVICE_COMMAND}: a device channel sent a command to the central
 * device (a central link); the values are the command's parameters.
 */
public class CentralDeviceCommandNotificationDTO extends DeviceChannelValuesNotificationDTO {

    public CentralDeviceCommandNotificationDTO() {
    }

    public CentralDeviceCommandNotificationDTO(final String accessPointId, final String deviceId,
            final int channelIndex, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final Map<String, Object> values) {
        super(accessPointId, deviceId, channelIndex, callerId, requestId, notificationType, values);
    }
}
