/*
 * Adds a device key as a byte array. toJson puts the bytes and Vert.x writes them as a Base64
 * string, which getBinary decodes again. The key therefore survives a toJson then init round trip
 * byte for byte.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_KEY;

import io.vertx.core.json.JsonObject;

/**
 * Command {@link BackendCommandType#INCLUSION_ONE_WITH_KEY}: includes one device (by its id) with the given key.
 */
public class DeviceInclusionWithKeyCommandDTO extends DeviceCommandDTO {

    /**
     * This class stores and returns the array as given, without copying it. It is null when
     * device.key is absent.
     */
    private byte[] key;

    public DeviceInclusionWithKeyCommandDTO() {
    }

    public DeviceInclusionWithKeyCommandDTO(final String accessPointId, final String deviceId, final String callerId,
            final int requestId, final BackendCommandType commandType, final byte[] key) {
        super(accessPointId, deviceId, callerId, requestId, commandType);
        this.key = key;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        this.key = json.getBinary(JSON_ELEMENT_DEVICE_KEY);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_DEVICE_KEY, this.key);
    }

    public byte[] getKey() {
        return this.key;
    }
}
