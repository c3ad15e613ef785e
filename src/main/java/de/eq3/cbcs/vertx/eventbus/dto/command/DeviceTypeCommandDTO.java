/*
 * Identifies one device type by two integers, a manufacturer code and a device type id, on top of
 * the base command fields. It has no access point or device id. The argument constructor fixes the
 * type to FIRMWARE_UPDATE_LOAD_TYPE. Both integers default to 0 when absent from JSON, so 0 also
 * stands for unset.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_MANUFACTURER_CODE;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE_ID;

import io.vertx.core.json.JsonObject;

/**
 * Command {@link BackendCommandType#FIRMWARE_UPDATE_LOAD_TYPE}: loads the firmware for one device type, given by
 * manufacturer code and device type id.
 */
public class DeviceTypeCommandDTO extends BaseCommandDTO {

    /**
     * Neither int is range-checked, and any value passed in is written as is.
     */
    private int manufacturerCode;
    private int deviceTypeId;

    public DeviceTypeCommandDTO() {
    }

    public DeviceTypeCommandDTO(final String callerId, final int requestId, final int manufacturerCode,
            final int deviceTypeId) {
        super(callerId, requestId, BackendCommandType.FIRMWARE_UPDATE_LOAD_TYPE);
        this.manufacturerCode = manufacturerCode;
        this.deviceTypeId = deviceTypeId;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // Example: JSON holding only device.type.id 5 gives manufacturerCode 0 and deviceTypeId 5.
        this.manufacturerCode = json.getInteger(JSON_ELEMENT_DEVICE_MANUFACTURER_CODE, 0);
        this.deviceTypeId = json.getInteger(JSON_ELEMENT_DEVICE_TYPE_ID, 0);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson()
                .put(JSON_ELEMENT_DEVICE_MANUFACTURER_CODE, this.manufacturerCode)
                .put(JSON_ELEMENT_DEVICE_TYPE_ID, this.deviceTypeId);
    }

    public int getManufacturerCode() {
        return this.manufacturerCode;
    }

    public int getDeviceTypeId() {
        return this.deviceTypeId;
    }
}
