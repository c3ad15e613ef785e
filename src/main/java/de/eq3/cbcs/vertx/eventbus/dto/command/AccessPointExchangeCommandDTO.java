/*
 * Carries two access point ids: the inherited one names the old access point and newAccessPointId
 * the replacement. The replacement is serialised under accesspoint.id.new. The argument
 * constructor fixes the type to ACCESSPOINT_EXCHANGE_INIT, while the no-arg constructor leaves it
 * to init.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID_NEW;

import io.vertx.core.json.JsonObject;

/**
 * Command {@link BackendCommandType#ACCESSPOINT_EXCHANGE_INIT}: moves the devices of the access point (the old one) to
 * a new access point.
 */
public class AccessPointExchangeCommandDTO extends AccessPointCommandDTO {

    private String newAccessPointId;

    public AccessPointExchangeCommandDTO() {
    }

    public AccessPointExchangeCommandDTO(final String accessPointId, final String callerId, final int requestId,
            final String newAccessPointId) {
        super(accessPointId, callerId, requestId, BackendCommandType.ACCESSPOINT_EXCHANGE_INIT);
        this.newAccessPointId = newAccessPointId;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // Null if the key is absent. init does not compare it with the old id, so both ids may be
        // equal.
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
