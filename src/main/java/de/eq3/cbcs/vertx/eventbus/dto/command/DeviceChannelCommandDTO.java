/*
 * Adds a channel index to the device command and writes it under channel.index after the device
 * keys. The index is an int, so a missing key reads as 0. An unset index therefore cannot be told
 * apart from channel 0.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_CHANNEL_INDEX;

import io.vertx.core.json.JsonObject;

/**
 * A backend command directed at one channel of a device.
 */
public class DeviceChannelCommandDTO extends DeviceCommandDTO {

    /**
     * No range check is made, and negative values are stored and sent as given.
     */
    private int channelIndex;

    public DeviceChannelCommandDTO() {
    }

    public DeviceChannelCommandDTO(final String accessPointId, final String deviceId, final int channelIndex,
            final String callerId, final int requestId, final BackendCommandType commandType) {
        super(accessPointId, deviceId, callerId, requestId, commandType);
        this.channelIndex = channelIndex;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        this.channelIndex = json.getInteger(JSON_ELEMENT_CHANNEL_INDEX, 0);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_CHANNEL_INDEX, this.channelIndex);
    }

    public int getChannelIndex() {
        return this.channelIndex;
    }
}
