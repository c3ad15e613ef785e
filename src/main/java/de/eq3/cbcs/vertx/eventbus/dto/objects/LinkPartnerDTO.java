package de.eq3.cbcs.vertx.eventbus.dto.objects;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_LINK_PARTNER_CHANNEL_INDEX;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_LINK_PARTNER_ID;

import io.vertx.core.json.JsonObject;

/**
 * One link partner of a channel: the partner device id ("CENTRAL_DEVICE" for the central) and its channel index.
 */
public class LinkPartnerDTO {

    private String linkPartnerId;
    private int channelIndex;

    public LinkPartnerDTO() {
    }

    public LinkPartnerDTO(final String linkPartnerId, final int channelIndex) {
        this.linkPartnerId = linkPartnerId;
        this.channelIndex = channelIndex;
    }

    /**
     * Fills this DTO from its JSON form.
     *
     * @param json
     *            the JSON made by {@link #toJson()}
     */
    public void init(final JsonObject json) {
        this.linkPartnerId = json.getString(JSON_ELEMENT_LINK_PARTNER_ID);
        this.channelIndex = json.getInteger(JSON_ELEMENT_LINK_PARTNER_CHANNEL_INDEX, 0);
    }

    public JsonObject toJson() {
        return new JsonObject()
                .put(JSON_ELEMENT_LINK_PARTNER_ID, this.linkPartnerId)
                .put(JSON_ELEMENT_LINK_PARTNER_CHANNEL_INDEX, this.channelIndex);
    }

    public String getLinkPartnerId() {
        return this.linkPartnerId;
    }

    public int getChannelIndex() {
        return this.channelIndex;
    }
}
