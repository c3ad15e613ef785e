/*
 * Adds an access point id to the base persistence command. The init and toJson methods each call
 * the superclass first, so the command type is handled before the id, and both sit side by side in
 * one flat JSON object.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command about one access point.
 */
public class PersistenceAccessPointCommandDTO extends PersistenceBaseCommandDTO {

    private String accessPointId;

    public PersistenceAccessPointCommandDTO() {
    }

    public PersistenceAccessPointCommandDTO(final PersistenceCommandType commandType, final String accessPointId) {
        super(commandType);
        this.accessPointId = accessPointId;
    }

    @Override
    public void init(final JsonObject json) {
        // A missing id element leaves accessPointId null.
        super.init(json);
        this.accessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_ID);
    }

    @Override
    public JsonObject toJson() {
        // Extends the object built by the base class rather than nesting it, so subclasses keep
        // adding to the same flat JSON.
        return super.toJson().put(JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);
    }

    public String getAccessPointId() {
        return this.accessPointId;
    }
}
