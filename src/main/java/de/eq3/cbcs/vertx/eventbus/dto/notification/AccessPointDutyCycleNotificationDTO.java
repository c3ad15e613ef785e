/*
 * Adds the access point's duty cycle as an integer under duty.cycle, after the parent's keys. The
 * caller supplies the notification type. init reads the value back with 0 when the key is absent,
 * so 0 also covers a missing value.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DUTY_CYCLE;

import io.vertx.core.json.JsonObject;

/**
 * Notification {@link BackendNotificationType#DUTY_CYCLE_EVENT}: the duty cycle of the access point (percent used).
 */
public class AccessPointDutyCycleNotificationDTO extends AccessPointNotificationDTO {

    /**
     * No range check is made, and any int passed in is stored and sent.
     */
    private int dutyCycle;

    public AccessPointDutyCycleNotificationDTO() {
    }

    public AccessPointDutyCycleNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final int dutyCycle) {
        super(accessPointId, callerId, requestId, notificationType);
        this.dutyCycle = dutyCycle;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        this.dutyCycle = json.getInteger(JSON_ELEMENT_DUTY_CYCLE, 0);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_DUTY_CYCLE, this.dutyCycle);
    }

    public int getDutyCycle() {
        return this.dutyCycle;
    }
}
