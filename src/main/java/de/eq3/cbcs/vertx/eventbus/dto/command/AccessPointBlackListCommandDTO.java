/*
 * Extends the access point command with a free-text reason, written under blacklist.reason after
 * the inherited keys. init reads it back in the same super-first order. Only the argument
 * constructor fixes the type to ACCESSPOINT_BLACKLIST_ADD. The no-arg constructor leaves the type
 * to init.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_BLACKLIST_REASON;

import io.vertx.core.json.JsonObject;

/**
 * Command {@link BackendCommandType#ACCESSPOINT_BLACKLIST_ADD}: puts the access point on the black list, with a reason.
 */
public class AccessPointBlackListCommandDTO extends AccessPointCommandDTO {

    /**
     * Unlike the other DTO fields, this one can be changed after construction through the setter.
     * It is null when the JSON key is absent.
     */
    private String reasonParameter;

    /**
     * Used for deserialisation: create the object, then call init.
     */
    public AccessPointBlackListCommandDTO() {
    }

    public AccessPointBlackListCommandDTO(final String accessPointId, final String callerId, final int requestId) {
        super(accessPointId, callerId, requestId, BackendCommandType.ACCESSPOINT_BLACKLIST_ADD);
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        this.reasonParameter = json.getString(JSON_ELEMENT_BLACKLIST_REASON);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_BLACKLIST_REASON, this.reasonParameter);
    }

    public String getReasonParameter() {
        return this.reasonParameter;
    }

    public void setReasonParameter(final String reasonParameter) {
        this.reasonParameter = reasonParameter;
    }
}
