/*
 * Adds a device id to the access point command, giving the pair of access point and device that
 * every device, channel, link and exclusion command carries. The device id is written and read
 * after accesspoint.id in the same super-first order.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID;

import io.vertx.core.json.JsonObject;

/**
 * A backend command directed at one device of an access point.
 */
public class DeviceCommandDTO extends AccessPointCommandDTO {

    /**
     * Null before init, or when the JSON lacks device.id.
     */
    private String deviceId;

    public DeviceCommandDTO() {
    }

    public DeviceCommandDTO(final String accessPointId, final String deviceId, final String callerId,
            final int requestId, final BackendCommandType commandType) {
        super(accessPointId, callerId, requestId, commandType);
        this.deviceId = deviceId;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        this.deviceId = json.getString(JSON_ELEMENT_DEVICE_ID);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_DEVICE_ID, this.deviceId);
    }

    public String getDeviceId() {
        return this.deviceId;
    }
}
