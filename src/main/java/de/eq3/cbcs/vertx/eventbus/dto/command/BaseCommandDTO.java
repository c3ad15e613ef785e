/*
 * Root of the command DTO chain, holding the caller id, request id and command type. toJson
 * creates the JsonObject that each subclass extends with put, so keys accumulate from this class
 * downward. init reads these three fields first, and then each subclass reads its own. A received
 * command is rebuilt by calling the no-arg constructor and then init.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_CALLER_ID;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_COMMAND_TYPE;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_REQUEST_ID;

import io.vertx.core.json.JsonObject;

/**
 * A backend command without a target: caller id, request id and command type.
 */
public class BaseCommandDTO implements ICommandDTO {

    private String callerId;
    /**
     * -1 marks a request id that was never set. init falls back to the same value when the key is
     * missing.
     */
    private int requestId = -1;
    /**
     * Starts as UNKNOWN so that a fresh instance has a type before init runs.
     */
    private BackendCommandType commandType = BackendCommandType.UNKNOWN;

    public BaseCommandDTO() {
    }

    public BaseCommandDTO(final String callerId, final int requestId, final BackendCommandType commandType) {
        this.callerId = callerId;
        this.requestId = requestId;
        this.commandType = commandType;
    }

    @Override
    public void init(final JsonObject json) {
        this.callerId = json.getString(JSON_ELEMENT_CALLER_ID);
        this.requestId = json.getInteger(JSON_ELEMENT_REQUEST_ID, -1);
        // A missing type is looked up as the empty string rather than null, so getByValue always
        // receives a non-null argument.
        this.commandType = BackendCommandType.getByValue(json.getString(JSON_ELEMENT_COMMAND_TYPE, ""));
    }

    @Override
    public JsonObject toJson() {
        // commandType must be non-null here because getValue() is called on it. A null callerId is
        // still written, as an explicit null value.
        return new JsonObject()
                .put(JSON_ELEMENT_CALLER_ID, this.callerId)
                .put(JSON_ELEMENT_REQUEST_ID, this.requestId)
                .put(JSON_ELEMENT_COMMAND_TYPE, this.commandType.getValue());
    }

    @Override
    public BackendCommandType getCommandType() {
        return this.commandType;
    }

    @Override
    public String getCallerId() {
        return this.callerId;
    }

    @Override
    public int getRequestId() {
        return this.requestId;
    }
}
