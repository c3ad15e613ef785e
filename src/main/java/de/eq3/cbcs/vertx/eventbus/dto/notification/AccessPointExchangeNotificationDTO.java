package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID_NEW;

import io.vertx.core.json.JsonObject;

/**
 * Response to an access point exchange or a router key exchange: the access point (old one, or master) and the other
 * access point (new one, or router).
 */
public class AccessPointExchangeNotificationDTO extends AccessPointNotificationDTO {

    private String newAccessPointId;

    public AccessPointExchangeNotificationDTO() {
    }

    public AccessPointExchangeNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final String newAccessPointId) {
        super(accessPointId, callerId, requestId, notificationType);
        this.newAccessPointId = newAccessPointId;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        this.newAccessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_ID_NEW);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_ACCESS_POINT_ID_NEW, this.newAccessPointId);
    }

    public String getNewAccessPointId() {
        return this.newAccessPointId;
    }
}
