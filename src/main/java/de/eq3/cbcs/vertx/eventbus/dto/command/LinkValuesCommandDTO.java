/*
 * Adds a map of link parameter values, serialised as a nested JSON object under the values key.
 * The map is never null here: it starts empty, the constructor keeps the empty map when given
 * null, and init substitutes a new HashMap when the key is missing.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_VALUES;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Command {@link BackendCommandType#LINK_CONFIG_SET}: sets link parameter values (parameter id to value).
 */
public class LinkValuesCommandDTO extends LinkCommandDTO {

    private Map<String, Object> values = new HashMap<>();

    public LinkValuesCommandDTO() {
    }

    public LinkValuesCommandDTO(final String accessPointId, final String deviceId, final int channelIndex,
            final String callerId, final int requestId, final BackendCommandType commandType,
            final String linkPartnerId, final int linkPartnerChannelIndex, final Map<String, Object> values) {
        super(accessPointId, deviceId, channelIndex, callerId, requestId, commandType, linkPartnerId,
                linkPartnerChannelIndex);
        if (values != null) {
            this.values = values;
        }
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        final JsonObject valuesJson = json.getJsonObject(JSON_ELEMENT_VALUES);
        // Values come back with the types the JSON decoder produced. A number read here need not
        // have the Java type that was originally put in.
        this.values = valuesJson != null ? valuesJson.getMap() : new HashMap<>();
    }

    @Override
    public JsonObject toJson() {
        // Wraps the current map in a JsonObject on each call, so later changes to the map appear
        // in the next toJson.
        return super.toJson().put(JSON_ELEMENT_VALUES, new JsonObject(this.values));
    }

    /**
     * @return the live map of parameter id to value
     */
    public Map<String, Object> getValues() {
        return this.values;
    }
}
