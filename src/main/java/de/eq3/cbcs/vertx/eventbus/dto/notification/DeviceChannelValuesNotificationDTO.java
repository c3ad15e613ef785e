/*
 * Holds parameter-id-to-value pairs for one device channel and carries them as one nested JSON
 * object under a single key, beside the inherited flat fields. The central device command
 * notification reuses this class unchanged.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_VALUES;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A notification with the status or configuration values (parameter id to value) of one channel of a device.
 */
public class DeviceChannelValuesNotificationDTO extends DeviceChannelNotificationDTO {

    /**
     * Never null: it starts empty, and both the constructor and init only replace it with another
     * map.
     */
    private Map<String, Object> values = new HashMap<>();

    public DeviceChannelValuesNotificationDTO() {
    }

    public DeviceChannelValuesNotificationDTO(final String accessPointId, final String deviceId,
            final int channelIndex, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final Map<String, Object> values) {
        super(accessPointId, deviceId, channelIndex, callerId, requestId, notificationType);
        if (values != null) {
            this.values = values;
        }
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        final JsonObject valuesJson = json.getJsonObject(JSON_ELEMENT_VALUES);
        // A missing element yields an empty map, so toJson later writes {} instead of failing.
        this.values = valuesJson != null ? valuesJson.getMap() : new HashMap<>();
    }

    @Override
    public JsonObject toJson() {
        // The values go under one key as a nested object: a map {LEVEL=1.0} is written as
        // {"LEVEL":1.0}.
        return super.toJson().put(JSON_ELEMENT_VALUES, new JsonObject(this.values));
    }

    public Map<String, Object> getValues() {
        return this.values;
    }
}
