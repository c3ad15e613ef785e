/*
 * Extends the channel command with a link partner: a partner id string and the partner's channel
 * index. It is the common parent of link commands, and the caller supplies the command type. For
 * DEVICE_CONFIG_CLONE the partner fields name the clone target. Both fields are read and written
 * after all device channel fields, in the same super-first order.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_LINK_PARTNER_CHANNEL_INDEX;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_LINK_PARTNER_ID;

import io.vertx.core.json.JsonObject;

/**
 * A backend command about the link between a device channel and a link partner channel (another device, or
 * "CENTRAL_DEVICE"). {@link BackendCommandType#DEVICE_CONFIG_CLONE} uses the partner as the clone target.
 */
public class LinkCommandDTO extends DeviceChannelCommandDTO {

    private String linkPartnerId;
    /**
     * Read as 0 when absent, like the own channel index, so partner channel 0 and an unset index
     * look the same.
     */
    private int linkPartnerChannelIndex;

    public LinkCommandDTO() {
    }

    /**
     * Of the eight arguments, the first six go unchanged to DeviceChannelCommandDTO in the same
     * order.
     */
    public LinkCommandDTO(final String accessPointId, final String deviceId, final int channelIndex,
            final String callerId, final int requestId, final BackendCommandType commandType,
            final String linkPartnerId, final int linkPartnerChannelIndex) {
        super(accessPointId, deviceId, channelIndex, callerId, requestId, commandType);
        this.linkPartnerId = linkPartnerId;
        this.linkPartnerChannelIndex = linkPartnerChannelIndex;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // Null when linkpartner.id is missing. No check ties it to a known device.
        this.linkPartnerId = json.getString(JSON_ELEMENT_LINK_PARTNER_ID);
        this.linkPartnerChannelIndex = json.getInteger(JSON_ELEMENT_LINK_PARTNER_CHANNEL_INDEX, 0);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson()
                .put(JSON_ELEMENT_LINK_PARTNER_ID, this.linkPartnerId)
                .put(JSON_ELEMENT_LINK_PARTNER_CHANNEL_INDEX, this.linkPartnerChannelIndex);
    }

    public String getLinkPartnerId() {
        return this.linkPartnerId;
    }

    public int getLinkPartnerChannelIndex() {
        return this.linkPartnerChannelIndex;
    }
}
