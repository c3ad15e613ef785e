/*
 * Root of the notification classes shown here: it holds the caller id, request id and notification
 * type, and its toJson starts a new flat JSON object. Each subclass's toJson extends that object
 * with put calls. init is the reverse: it fills an instance made with the no-argument constructor.
 * Subclasses call it first and then read their own keys from the same object.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_CALLER_ID;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_NOTIFICATION_TYPE;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_REQUEST_ID;

import io.vertx.core.json.JsonObject;

/**
 * A backend notification without a subject: caller id, request id and notification type (its int value in JSON).
 */
public class BaseNotificationDTO implements INotificationDTO {

    private String callerId;
    /**
     * -1 marks a notification with no request id; init falls back to the same value when the
     * element is absent.
     */
    private int requestId = -1;
    /**
     * UNKNOWN until set, so a freshly built instance already has a type that toJson can call
     * getValue on.
     */
    private BackendNotificationType notificationType = BackendNotificationType.UNKNOWN;

    public BaseNotificationDTO() {
    }

    public BaseNotificationDTO(final String callerId, final int requestId,
            final BackendNotificationType notificationType) {
        this.callerId = callerId;
        this.requestId = requestId;
        // Not checked for null, but toJson calls getValue on it, so a null type fails only when
        // serialised.
        this.notificationType = notificationType;
    }

    @Override
    public void init(final JsonObject json) {
        this.callerId = json.getString(JSON_ELEMENT_CALLER_ID);
        this.requestId = json.getInteger(JSON_ELEMENT_REQUEST_ID, -1);
        // The type travels as its int value. When the element is absent, UNKNOWN's own value is
        // used, so the missing case goes through the same getByValue lookup as a sent one.
        this.notificationType = BackendNotificationType.getByValue(json.getInteger(JSON_ELEMENT_NOTIFICATION_TYPE,
                BackendNotificationType.UNKNOWN.getValue()));
    }

    @Override
    public JsonObject toJson() {
        return new JsonObject()
                .put(JSON_ELEMENT_CALLER_ID, this.callerId)
                .put(JSON_ELEMENT_REQUEST_ID, this.requestId)
                .put(JSON_ELEMENT_NOTIFICATION_TYPE, this.notificationType.getValue());
    }

    @Override
    public BackendNotificationType getNotificationType() {
        return this.notificationType;
    }

    @Override
    public String getCallerId() {
        return this.callerId;
    }

    @Override
    public int getRequestId() {
        return this.requestId;
    }
}
