/*
 * Carries a list of device type names under device.types, with the type fixed to
 * FIRMWARE_UPDATE_LOAD_TYPES by the argument constructor. The list is never null here: the field
 * starts empty, the constructor keeps that empty list when given null, and init substitutes a new
 * empty list when the key is missing.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPES;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Command {@link BackendCommandType#FIRMWARE_UPDATE_LOAD_TYPES}: loads the firmware for the device types named by
 * their device descriptions (type names such as "HmIP-SWDO").
 */
public class DeviceDescriptionCommandDTO extends BaseCommandDTO {

    private List<String> deviceTypes = new ArrayList<>();

    public DeviceDescriptionCommandDTO() {
    }

    public DeviceDescriptionCommandDTO(final String callerId, final int requestId, final List<String> deviceTypes) {
        super(callerId, requestId, BackendCommandType.FIRMWARE_UPDATE_LOAD_TYPES);
        // A non-null list is stored as given, and getDeviceTypes returns that same list object.
        if (deviceTypes != null) {
            this.deviceTypes = deviceTypes;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void init(final JsonObject json) {
        super.init(json);
        final JsonArray types = json.getJsonArray(JSON_ELEMENT_DEVICE_TYPES);
        // The list from the JSON array is cast without checks, so its entries are assumed to be
        // strings.
        this.deviceTypes = types != null ? types.getList() : new ArrayList<>();
    }

    @Override
    public JsonObject toJson() {
        // Wraps the current list in a JsonArray each time toJson is called.
        return super.toJson().put(JSON_ELEMENT_DEVICE_TYPES, new JsonArray(this.deviceTypes));
    }

    public List<String> getDeviceTypes() {
        return this.deviceTypes;
    }
}
