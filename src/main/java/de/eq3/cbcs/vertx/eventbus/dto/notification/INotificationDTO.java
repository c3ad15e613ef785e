package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * A backend notification or response as it travels on the event bus ("backend.notification.hmip").
 *
 * <p>
 * A receiver fills an empty DTO with {@link #init(JsonObject)}: first a {@link BaseNotificationDTO} to learn the type,
 * then the DTO that {@link BackendNotificationType#getNotificationDTO()} returns for it.
 * </p>
 */
public interface INotificationDTO {

    /**
     * Fills this DTO from its JSON form.
     *
     * @param json
     *            the JSON made by {@link #toJson()}
     */
    void init(JsonObject json);

    /**
     * @return the JSON form of this DTO
     */
    JsonObject toJson();

    /**
     * @return the notification type, {@link BackendNotificationType#UNKNOWN} if not known
     */
    BackendNotificationType getNotificationType();

    /**
     * @return the id of the caller the notification answers, or e.g. "event" for unsolicited notifications
     */
    String getCallerId();

    /**
     * @return the request id the notification answers, -1 if none
     */
    int getRequestId();
}
