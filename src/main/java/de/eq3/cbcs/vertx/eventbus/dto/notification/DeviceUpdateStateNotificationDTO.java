/*
 * Carries a device's firmware update state as a plain string, next to the device, access point and
 * base fields. The name is not checked against any list of states here, in either direction.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_UPDATE_STATE;

import io.vertx.core.json.JsonObject;

/**
 * Notification {@link BackendNotificationType#DEVICE_UPDATE_STATE_CHANGED}: the firmware update state of the device,
 * by name (e.g. "READY_FOR_UPDATE").
 */
public class DeviceUpdateStateNotificationDTO extends DeviceNotificationDTO {

    private String updateState;

    public DeviceUpdateStateNotificationDTO() {
    }

    public DeviceUpdateStateNotificationDTO(final String accessPointId, final String deviceId, final String callerId,
            final int requestId, final BackendNotificationType notificationType, final String updateState) {
        super(accessPointId, deviceId, callerId, requestId, notificationType);
        this.updateState = updateState;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // Null when the element is absent; any other string is taken as is.
        this.updateState = json.getString(JSON_ELEMENT_UPDATE_STATE);
    }

    @Override
    public JsonObject toJson() {
        // Written as given, with null written as a JSON null.
        return super.toJson().put(JSON_ELEMENT_UPDATE_STATE, this.updateState);
    }

    public String getUpdateState() {
        return this.updateState;
    }
}
