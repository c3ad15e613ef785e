/*
 * Carries the link partners of one device channel. The constructor keeps a given list. init
 * replaces the list with LinkPartnerDTO objects built one by one from the JSON array, and toJson
 * turns each back with its own toJson, so the partner format is defined only in LinkPartnerDTO.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_LINKS;

import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Response {@link BackendNotificationType#RESPONSE_LINK_LIST}: the link partners of one channel of a device.
 */
public class DeviceChannelLinksNotificationDTO extends DeviceChannelNotificationDTO {

    /**
     * Non-null from the start; a null constructor argument leaves this empty list in place.
     */
    private List<LinkPartnerDTO> links = new ArrayList<>();

    public DeviceChannelLinksNotificationDTO() {
    }

    public DeviceChannelLinksNotificationDTO(final String accessPointId, final String deviceId,
            final int channelIndex, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final List<LinkPartnerDTO> links) {
        super(accessPointId, deviceId, channelIndex, callerId, requestId, notificationType);
        if (links != null) {
            this.links = links;
        }
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // Reset before reading, so calling init twice does not append the second array's partners
        // to the first.
        this.links = new ArrayList<>();
        final JsonArray linksJson = json.getJsonArray(JSON_ELEMENT_LINKS);
        // A missing array leaves the list empty instead of failing.
        if (linksJson != null) {
            for (int i = 0; i < linksJson.size(); i++) {
                final LinkPartnerDTO link = new LinkPartnerDTO();
                // Each element must be a JSON object; two elements give two partners in the same
                // order.
                link.init(linksJson.getJsonObject(i));
                this.links.add(link);
            }
        }
    }

    @Override
    public JsonObject toJson() {
        final JsonArray linksJson = new JsonArray();
        for (final LinkPartnerDTO link : this.links) {
            linksJson.add(link.toJson());
        }
        // The array is always written, empty when there are no partners: a list built by the
        // no-argument constructor gives [].
        return super.toJson().put(JSON_ELEMENT_LINKS, linksJson);
    }

    public List<LinkPartnerDTO> getLinks() {
        return this.links;
    }
}
