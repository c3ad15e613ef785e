package de.eq3.cbcs.vertx.eventbus.dto.notification;

/**
 * Notification {@link BackendNotificationType#DEVICE_INCLUSION_REQUESTED}: a device (its id is the SGTIN) asks the
 * access point to be included.
 */
public class DeviceInclusionRequestedNotificationDTO extends DeviceNotificationDTO {

    public DeviceInclusionRequestedNotificationDTO() {
    }

    public DeviceInclusionRequestedNotificationDTO(final String accessPointId, final String deviceId,
            final String callerId, final int requestId, final BackendNotificationType notificationType) {
        super(accessPointId, deviceId, callerId, requestId, notificationType);
    }
}
