/*
 * Adds a deviant address string to a channel values command. The constructor passes the values map
 * and all other arguments unchanged to the parent and keeps only the address itself. The command
 * type comes from the caller and is not fixed here. Serialisation appends deviant.address after
 * every parent key, and init reads it after the parent has read its own.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVIANT_ADDRESS;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Command {@link BackendCommandType#DEVICE_VALUE_SET_DEVIANT_ADDRESS}: sets values on a channel, sending the frame to
 * a deviant (e.g. group) address instead of the device's own.
 */
public class DeviceChannelValuesDeviantAddressCommandDTO extends DeviceChannelValuesCommandDTO {

    /**
     * Kept as a string. It is null when the key is missing, and toJson then writes an explicit
     * null under deviant.address.
     */
    private String deviantAddress;

    public DeviceChannelValuesDeviantAddressCommandDTO() {
    }

    public DeviceChannelValuesDeviantAddressCommandDTO(final String accessPointId, final String deviceId,
            final int channelIndex, final String callerId, final int requestId, final BackendCommandType commandType,
            final Map<String, Object> values, final String deviantAddress) {
        super(accessPointId, deviceId, channelIndex, callerId, requestId, commandType, values);
        this.deviantAddress = deviantAddress;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        this.deviantAddress = json.getString(JSON_ELEMENT_DEVIANT_ADDRESS);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_DEVIANT_ADDRESS, this.deviantAddress);
    }

    public String getDeviantAddress() {
        return this.deviantAddress;
    }
}
