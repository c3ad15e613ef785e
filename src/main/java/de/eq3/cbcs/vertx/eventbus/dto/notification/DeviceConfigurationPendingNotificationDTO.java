/*
 * Tells whether configuration for a device is still waiting to go out. It is one boolean added to
 * the device notification's flat JSON after the parent's keys are read or written.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_CONFIG_PENDING;

import io.vertx.core.json.JsonObject;

/**
 * Notification {@link BackendNotificationType#DEVICE_CONFIGURATION_PENDING_CHANGED}: whether configuration for the
 * device still waits to be transmitted.
 */
public class DeviceConfigurationPendingNotificationDTO extends DeviceNotificationDTO {

    private boolean configPending;

    public DeviceConfigurationPendingNotificationDTO() {
    }

    public DeviceConfigurationPendingNotificationDTO(final String accessPointId, final String deviceId,
            final String callerId, final int requestId, final BackendNotificationType notificationType,
            final boolean configPending) {
        super(accessPointId, deviceId, callerId, requestId, notificationType);
        this.configPending = configPending;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // An absent element reads as false, the same as no pending configuration.
        this.configPending = json.getBoolean(JSON_ELEMENT_CONFIG_PENDING, false);
    }

    @Override
    public JsonObject toJson() {
        // Always written, true or false, so the reader never has to fall back to the default for a
        // message made here.
        return super.toJson().put(JSON_ELEMENT_CONFIG_PENDING, this.configPending);
    }

    public boolean isConfigPending() {
        return this.configPending;
    }
}
