/*
 * Carries the status values of many channels of one device, in a map keyed by channel index. JSON
 * keys must be strings, so toJson writes each index with String.valueOf and init turns it back
 * with Integer.valueOf. Each inner map becomes a nested object. Both directions handle the device,
 * access point and base fields first.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_CHANNEL_VALUES;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Notification {@link BackendNotificationType#RECEIVED_STATUS_DATA_TRANSACTION}: the status values of several channels
 * of a device at once (channel index to parameter id to value). In JSON the channel index is the key, as a string.
 */
public class DeviceChannelsValuesNotificationDTO extends DeviceNotificationDTO {

    /**
     * The outer key is the channel index and the inner map is parameter id to value; the field is
     * never null.
     */
    private Map<Integer, Map<String, Object>> channelValues = new HashMap<>();

    public DeviceChannelsValuesNotificationDTO() {
    }

    public DeviceChannelsValuesNotificationDTO(final String accessPointId, final String deviceId,
            final String callerId, final int requestId, final BackendNotificationType notificationType,
            final Map<Integer, Map<String, Object>> channelValues) {
        super(accessPointId, deviceId, callerId, requestId, notificationType);
        if (channelValues != null) {
            this.channelValues = channelValues;
        }
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // Rebuilt from scratch on every init, so entries from an earlier call do not linger.
        this.channelValues = new HashMap<>();
        final JsonObject channelsJson = json.getJsonObject(JSON_ELEMENT_CHANNEL_VALUES);
        if (channelsJson != null) {
            // Each field name must be a decimal integer: "1" becomes 1, while "x" throws
            // NumberFormatException and stops init.
            for (final String channelIndex : channelsJson.fieldNames()) {
                // Every value under a channel key must itself be a JSON object holding that
                // channel's values.
                this.channelValues.put(Integer.valueOf(channelIndex), channelsJson.getJsonObject(channelIndex).getMap());
            }
        }
    }

    @Override
    public JsonObject toJson() {
        final JsonObject channelsJson = new JsonObject();
        for (final Map.Entry<Integer, Map<String, Object>> entry : this.channelValues.entrySet()) {
            // For example, {3={STATE=true}} is written as {"3":{"STATE":true}}, which init reads
            // back to the same map.
            channelsJson.put(String.valueOf(entry.getKey()), new JsonObject(entry.getValue()));
        }
        // An empty map writes an empty object, so the element is never missing from the output.
        return super.toJson().put(JSON_ELEMENT_CHANNEL_VALUES, channelsJson);
    }

    public Map<Integer, Map<String, Object>> getChannelValues() {
        return this.channelValues;
    }
}
