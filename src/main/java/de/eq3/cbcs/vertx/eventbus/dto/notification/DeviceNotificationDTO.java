/*
 * Adds one device id to the access point notification. Device-specific notifications build on it
 * and call its init and toJson before handling their own keys, so all ids end up side by side in
 * one flat JSON object.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID;

import io.vertx.core.json.JsonObject;

/**
 * A backend notification about one device of an access point.
 */
public class DeviceNotificationDTO extends AccessPointNotificationDTO {

    private String deviceId;

    public DeviceNotificationDTO() {
    }

    public DeviceNotificationDTO(final String accessPointId, final String deviceId, final String callerId,
            final int requestId, final BackendNotificationType notificationType) {
        super(accessPointId, callerId, requestId, notificationType);
        this.deviceId = deviceId;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // Null when absent; the access point id read by the parent is not checked either.
        this.deviceId = json.getString(JSON_ELEMENT_DEVICE_ID);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_DEVICE_ID, this.deviceId);
    }

    public String getDeviceId() {
        return this.deviceId;
    }
}
