package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * A backend command as it travels on the event bus ("backend.command.hmip").
 *
 * <p>
 * A receiver fills an empty DTO with {@link #init(JsonObject)}: first a {@link BaseCommandDTO} to learn the type, then
 * the DTO that {@link BackendCommandType#getCommandDTO()} returns for it.
 * </p>
 */
public interface ICommandDTO {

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
     * @return the command type, {@link BackendCommandType#UNKNOWN} if not known
     */
    BackendCommandType getCommandType();

    /**
     * @return the id of the sender, used to route the responses
     */
    String getCallerId();

    /**
     * @return the request id chosen by the sender, -1 if none
     */
    int getRequestId();
}
