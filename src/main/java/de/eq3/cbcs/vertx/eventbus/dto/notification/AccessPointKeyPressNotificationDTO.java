/*
 * Transports which key press an access point reported: a byte in memory, and an int in the flat
 * JSON that the parent classes also fill.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_KEY_PRESS;

import io.vertx.core.json.JsonObject;

/**
 * Notification {@link BackendNotificationType#ACCESS_POINT_KEYPRESS}: a key of the access point was pressed; the byte
 * tells which press.
 */
public class AccessPointKeyPressNotificationDTO extends AccessPointNotificationDTO {

    private byte keyPress;

    public AccessPointKeyPressNotificationDTO() {
    }

    public AccessPointKeyPressNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final byte keyPress) {
        super(accessPointId, callerId, requestId, notificationType);
        this.keyPress = keyPress;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // The int is narrowed to a byte, keeping its low eight bits: 5 stays 5, but 200 becomes
        // -56. A missing element gives 0.
        this.keyPress = json.getInteger(JSON_ELEMENT_KEY_PRESS, 0).byteValue();
    }

    @Override
    public JsonObject toJson() {
        // Widened back to int with its sign, so a byte of -56 is written as -56, not 200.
        return super.toJson().put(JSON_ELEMENT_KEY_PRESS, (int) this.keyPress);
    }

    public byte getKeyPress() {
        return this.keyPress;
    }
}
