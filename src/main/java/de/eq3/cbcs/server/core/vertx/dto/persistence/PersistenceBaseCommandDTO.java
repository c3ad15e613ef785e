package de.eq3.cbcs.server.core.vertx.dto.persistence;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_PERSISTENCE_COMMAND;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command without a subject (load all access points, load all devices, save the black list); also the
 * first step of decoding any persistence command.
 */
public class PersistenceBaseCommandDTO implements IPersistenceCommandDTO {

    private PersistenceCommandType commandType = PersistenceCommandType.PERSISTENCE_COMMAND_UNKNOWN;

    public PersistenceBaseCommandDTO() {
    }

    public PersistenceBaseCommandDTO(final PersistenceCommandType commandType) {
        this.commandType = commandType;
    }

    @Override
    public void init(final JsonObject json) {
        this.commandType = PersistenceCommandType.getByName(json.getString(JSON_ELEMENT_PERSISTENCE_COMMAND));
    }

    @Override
    public JsonObject toJson() {
        return new JsonObject().put(JSON_ELEMENT_PERSISTENCE_COMMAND, this.commandType.name());
    }

    @Override
    public PersistenceCommandType getCommandType() {
        return this.commandType;
    }
}
