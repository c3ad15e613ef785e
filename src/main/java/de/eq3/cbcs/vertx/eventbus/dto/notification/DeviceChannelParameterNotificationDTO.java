/*
 * Names one parameter of a device channel in a response. The name is added as a string to the flat
 * JSON of the device channel and the classes above it, and it is read and written after their
 * keys.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_PARAMETER_NAME;

import io.vertx.core.json.JsonObject;

/**
 * Response {@link BackendNotificationType#UNKNOWN_PARAMETER} or
 * {@link BackendNotificationType#MISSING_NON_OPTIONAL_PARAMETER}: names the parameter of the channel.
 */
public class DeviceChannelParameterNotificationDTO extends DeviceChannelNotificationDTO {

    private String parameterName;

    public DeviceChannelParameterNotificationDTO() {
    }

    public DeviceChannelParameterNotificationDTO(final String accessPointId, final String deviceId,
            final int channelIndex, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final String parameterName) {
        super(accessPointId, deviceId, channelIndex, callerId, requestId, notificationType);
        // Stored as given; null is allowed and is then written as a JSON null.
        this.parameterName = parameterName;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // Null when the element is absent, so a response without a name causes no error here.
        this.parameterName = json.getString(JSON_ELEMENT_PARAMETER_NAME);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_PARAMETER_NAME, this.parameterName);
    }

    public String getParameterName() {
        return this.parameterName;
    }
}
