/*
 * Adds a channel index to the device persistence command, after the command type and device id
 * that the superclasses encode. The channel values and link commands build on it.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_CHANNEL_INDEX;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command about the configuration of one channel of a device.
 */
public class PersistenceDeviceChannelCommandDTO extends PersistenceDeviceCommandDTO {

    private int channelIndex;

    public PersistenceDeviceChannelCommandDTO() {
    }

    public PersistenceDeviceChannelCommandDTO(final PersistenceCommandType commandType, final String deviceId,
            final int channelIndex) {
        super(commandType, deviceId);
        this.channelIndex = channelIndex;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // A missing index decodes as 0, which can't be told apart from an explicit channel 0.
        this.channelIndex = json.getInteger(JSON_ELEMENT_CHANNEL_INDEX, 0);
    }

    @Override
    public JsonObject toJson() {
        // The index is written even when it was never set, so the JSON always carries a channel
        // element.
        return super.toJson().put(JSON_ELEMENT_CHANNEL_INDEX, this.channelIndex);
    }

    public int getChannelIndex() {
        return this.channelIndex;
    }
}
