/*
 * Adds the target access point id to the base command fields. Each subclass calls super in both
 * init and toJson, so accesspoint.id appears in the JSON of every access point, device, channel
 * and link command. Its getter has no setter, so the id changes only through a constructor or
 * init.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;

import io.vertx.core.json.JsonObject;

/**
 * A backend command directed at one access point.
 */
public class AccessPointCommandDTO extends BaseCommandDTO {

    /**
     * Null until set by a constructor or init, and null again if init gets JSON without the key.
     */
    private String accessPointId;

    public AccessPointCommandDTO() {
    }

    public AccessPointCommandDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendCommandType commandType) {
        super(callerId, requestId, commandType);
        this.accessPointId = accessPointId;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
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
