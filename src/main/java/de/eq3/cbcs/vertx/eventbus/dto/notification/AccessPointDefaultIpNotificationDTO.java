/*
 * Adds the access point's default address as one integer under default.ip, after the parent's
 * keys. The caller supplies the notification type. A missing key reads as 0.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEFAULT_IP;

import io.vertx.core.json.JsonObject;

/**
 * Notification {@link BackendNotificationType#DEFAULT_IP_EVENT}: the default (HmIP network) address of the access point.
 */
public class AccessPointDefaultIpNotificationDTO extends AccessPointNotificationDTO {

    /**
     * Held as an int, so the address travels as a single number and not as a dotted string.
     */
    private int defaultIp;

    public AccessPointDefaultIpNotificationDTO() {
    }

    public AccessPointDefaultIpNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final int defaultIp) {
        super(accessPointId, callerId, requestId, notificationType);
        this.defaultIp = defaultIp;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        this.defaultIp = json.getInteger(JSON_ELEMENT_DEFAULT_IP, 0);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_DEFAULT_IP, this.defaultIp);
    }

    public int getDefaultIp() {
        return this.defaultIp;
    }
}
