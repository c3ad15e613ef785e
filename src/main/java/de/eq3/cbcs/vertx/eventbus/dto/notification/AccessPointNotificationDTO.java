/*
 * Adds the id of one access point to the base caller, request and type fields. Subclasses such as
 * the device notification call its init and toJson first and then add their own keys to the same
 * flat object.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;

import io.vertx.core.json.JsonObject;

/**
 * A backend notification about one access point (also the plain responses such as ACK, NAK and TIMEOUT).
 */
public class AccessPointNotificationDTO extends BaseNotificationDTO {

    private String accessPointId;

    public AccessPointNotificationDTO() {
    }

    public AccessPointNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType) {
        super(callerId, requestId, notificationType);
        this.accessPointId = accessPointId;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // Null when absent; nothing here checks that an id was sent.
        this.accessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_ID);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);
    }

    public String getAccessPointId() {
        return this.accessPointId;
    }
}
