/*
 * Carries a link command's configuration values, appending them as one JSON object under
 * JSON_ELEMENT_VALUES to the form the parent command writes and reads back from it.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_VALUES;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A persistence command that stores link configuration values (parameter id to value).
 */
public class PersistenceDeviceLinkValuesCommandDTO extends PersistenceDeviceLinkCommandDTO {

    /**
     * The values never become null: the constructor keeps this empty map when passed null, and
     * init substitutes an empty map when the JSON element is missing.
     */
    private Map<String, Object> values = new HashMap<>();

    public PersistenceDeviceLinkValuesCommandDTO() {
    }

    public PersistenceDeviceLinkValuesCommandDTO(final PersistenceCommandType commandType, final String deviceId,
            final int channelIndex, final String secondDeviceId, final int secondChannelIndex,
            final Map<String, Object> values) {
        super(commandType, deviceId, channelIndex, secondDeviceId, secondChannelIndex);
        if (values != null) {
            this.values = values;
        }
    }

    @Override
    public void init(final JsonObject json) {
        // The parent reads its own fields first, so the values element is the only thing this
        // override adds.
        super.init(json);
        final JsonObject valuesJson = json.getJsonObject(JSON_ELEMENT_VALUES);
        this.values = valuesJson != null ? valuesJson.getMap() : new HashMap<>();
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_VALUES, new JsonObject(this.values));
    }

    public Map<String, Object> getValues() {
        return this.values;
    }
}
