/*
 * Adds a device id to the base persistence command. The channel, channel values and link commands
 * extend it, and each calls super.init and super.toJson first, so every level adds its element to
 * one flat JSON object.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command about one device.
 */
public class PersistenceDeviceCommandDTO extends PersistenceBaseCommandDTO {

    private String deviceId;

    public PersistenceDeviceCommandDTO() {
    }

    public PersistenceDeviceCommandDTO(final PersistenceCommandType commandType, final String deviceId) {
        super(commandType);
        this.deviceId = deviceId;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // A missing id decodes as null.
        this.deviceId = json.getString(JSON_ELEMENT_DEVICE_ID);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_DEVICE_ID, this.deviceId);
    }

    public String getDeviceId() {
        return this.deviceId;
    }
}
