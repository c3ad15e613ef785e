/*
 * Carries an access point's error code through the event bus as flat JSON, on top of the access
 * point and base fields. init reads the parent's keys first and then the code. toJson adds the
 * code to the object the parent built, so both directions walk the same class chain.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ERROR_CODE;

import io.vertx.core.json.JsonObject;

/**
 * Notification {@link BackendNotificationType#ACCESS_POINT_ERROR}: the access point reported an error, given by its code.
 */
public class AccessPointErrorNotificationDTO extends AccessPointNotificationDTO {

    private int errorCode;

    public AccessPointErrorNotificationDTO() {
    }

    public AccessPointErrorNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final int errorCode) {
        super(accessPointId, callerId, requestId, notificationType);
        this.errorCode = errorCode;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // A missing code reads as 0, so an absent element and a sent 0 look the same afterwards.
        this.errorCode = json.getInteger(JSON_ELEMENT_ERROR_CODE, 0);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_ERROR_CODE, this.errorCode);
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
