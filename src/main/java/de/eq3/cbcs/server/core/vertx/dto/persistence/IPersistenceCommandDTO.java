package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A command to the persistence worker ("persistence.hmip").
 *
 * <p>
 * The worker fills an empty DTO with {@link #init(JsonObject)}: first a {@link PersistenceBaseCommandDTO} to learn the
 * type, then the DTO that {@link PersistenceCommandType#getCommandDTO()} returns for it.
 * </p>
 */
public interface IPersistenceCommandDTO {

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
     * @return the command type, {@link PersistenceCommandType#PERSISTENCE_COMMAND_UNKNOWN} if not known
     */
    PersistenceCommandType getCommandType();
}
