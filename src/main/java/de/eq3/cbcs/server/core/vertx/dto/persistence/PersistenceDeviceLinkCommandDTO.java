/*
 * Describes a link with two ends. The inherited device id and channel index are the first end, and
 * the second device id and channel index are added here. Decoding and encoding run through the
 * chain of base command, device, channel and then link, with each level adding its fields to one
 * flat JSON object.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_LINK_PARTNER_CHANNEL_INDEX;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_LINK_PARTNER_ID;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command about the link from one channel of a device to a second device (or "CENTRAL_DEVICE") and
 * its channel.
 */
public class PersistenceDeviceLinkCommandDTO extends PersistenceDeviceChannelCommandDTO {

    private String secondDeviceId;
    private int secondChannelIndex;

    public PersistenceDeviceLinkCommandDTO() {
    }

    public PersistenceDeviceLinkCommandDTO(final PersistenceCommandType commandType, final String deviceId,
            final int channelIndex, final String secondDeviceId, final int secondChannelIndex) {
        super(commandType, deviceId, channelIndex);
        this.secondDeviceId = secondDeviceId;
        this.secondChannelIndex = secondChannelIndex;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // A missing partner id decodes as null and a missing partner channel as 0, the same
        // default the first channel index uses.
        this.secondDeviceId = json.getString(JSON_ELEMENT_LINK_PARTNER_ID);
        this.secondChannelIndex = json.getInteger(JSON_ELEMENT_LINK_PARTNER_CHANNEL_INDEX, 0);
    }

    @Override
    public JsonObject toJson() {
        // For example, channel 3 of a device linked to channel 1 of a partner encodes as the
        // command, device id, channel 3, partner id and partner channel 1, all at the top level.
        return super.toJson()
                .put(JSON_ELEMENT_LINK_PARTNER_ID, this.secondDeviceId)
                .put(JSON_ELEMENT_LINK_PARTNER_CHANNEL_INDEX, this.secondChannelIndex);
    }

    public String getSecondDeviceId() {
        return this.secondDeviceId;
    }

    public int getSecondChannelIndex() {
        return this.secondChannelIndex;
    }
}
