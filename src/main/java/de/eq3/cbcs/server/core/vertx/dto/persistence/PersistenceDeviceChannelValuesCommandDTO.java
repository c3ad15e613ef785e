/*
 * Carries a map of configuration values for one device channel, nested as a JSON object under the
 * values element. The map is never null after construction or init: a null argument keeps the
 * empty default, and a missing element gives a new empty map.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_VALUES;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A persistence command that stores configuration values (parameter id to value) of one channel of a device.
 */
public class PersistenceDeviceChannelValuesCommandDTO extends PersistenceDeviceChannelCommandDTO {

    private Map<String, Object> values = new HashMap<>();

    public PersistenceDeviceChannelValuesCommandDTO() {
    }

    public PersistenceDeviceChannelValuesCommandDTO(final PersistenceCommandType commandType, final String deviceId,
            final int channelIndex, final Map<String, Object> values) {
        super(commandType, deviceId, channelIndex);
        if (values != null) {
            this.values = values;
        }
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        final JsonObject valuesJson = json.getJsonObject(JSON_ELEMENT_VALUES);
        // Without the fallback, a command with no values element would leave the map null for
        // callers of getValues.
        this.values = valuesJson != null ? valuesJson.getMap() : new HashMap<>();
    }

    @Override
    public JsonObject toJson() {
        // The map becomes one nested object beside the channel, device and command fields, the
        // form init reads back.
        return super.toJson().put(JSON_ELEMENT_VALUES, new JsonObject(this.values));
    }

    public Map<String, Object> getValues() {
        return this.values;
    }
}
