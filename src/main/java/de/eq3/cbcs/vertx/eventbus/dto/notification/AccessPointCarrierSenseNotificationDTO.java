/*
 * Adds an integer carrier sense level to an access point notification, written under carrier.sense
 * after the parent's keys. The notification type comes from the caller and is not fixed to
 * CARRIER_SENSE_EVENT. init reads the value back with 0 when the key is absent.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_CARRIER_SENSE;

import io.vertx.core.json.JsonObject;

/**
 * Notification {@link BackendNotificationType#CARRIER_SENSE_EVENT}: the carrier sense level of the access point (percent).
 */
public class AccessPointCarrierSenseNotificationDTO extends AccessPointNotificationDTO {

    /**
     * No range check is made, so a value outside 0 to 100 is stored and sent as is.
     */
    private int carrierSense;

    public AccessPointCarrierSenseNotificationDTO() {
    }

    public AccessPointCarrierSenseNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final int carrierSense) {
        super(accessPointId, callerId, requestId, notificationType);
        this.carrierSense = carrierSense;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        this.carrierSense = json.getInteger(JSON_ELEMENT_CARRIER_SENSE, 0);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_CARRIER_SENSE, this.carrierSense);
    }

    public int getCarrierSense() {
        return this.carrierSense;
    }
}
