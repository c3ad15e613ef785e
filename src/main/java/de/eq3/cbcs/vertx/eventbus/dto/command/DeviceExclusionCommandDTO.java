/*
 * Adds the sendRequest flag to a device command. True sends an exclusion request to the device,
 * and false removes the device without one. The flag defaults to true both on a new instance and
 * when the key is absent from JSON, so only an explicit false selects the forced path.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_SEND_REQUEST;

import io.vertx.core.json.JsonObject;

/**
 * Command {@link BackendCommandType#DEVICE_EXCLUDE}: removes a device, sending it an exclusion request or not (forced).
 */
public class DeviceExclusionCommandDTO extends DeviceCommandDTO {

    private boolean sendRequest = true;

    public DeviceExclusionCommandDTO() {
    }

    public DeviceExclusionCommandDTO(final String accessPointId, final String deviceId, final String callerId,
            final int requestId, final BackendCommandType commandType, final boolean sendRequest) {
        super(accessPointId, deviceId, callerId, requestId, commandType);
        this.sendRequest = sendRequest;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // Example: {"send.request": false} gives false, while JSON without the key gives true.
        this.sendRequest = json.getBoolean(JSON_ELEMENT_SEND_REQUEST, true);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_SEND_REQUEST, this.sendRequest);
    }

    public boolean isSendRequest() {
        return this.sendRequest;
    }

    /**
     * This setter is the only way to change the flag after construction or init.
     */
    public void setSendRequest(final boolean sendRequest) {
        this.sendRequest = sendRequest;
    }
}
