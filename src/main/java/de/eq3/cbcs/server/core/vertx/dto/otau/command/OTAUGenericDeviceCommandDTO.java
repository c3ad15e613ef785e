package de.eq3.cbcs.server.core.vertx.dto.otau.command;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_CALLER_ID;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_COMMAND_TYPE;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_REQUEST_ID;

import io.vertx.core.json.JsonObject;

/**
 * A command to the firmware update subsystem ("firmware.update.subsystem.command") about one device.
 */
public class OTAUGenericDeviceCommandDTO {

	private String callerId;
	private int requestId = -1;
	private OTAUCommandType commandType = OTAUCommandType.UNKNOWN;
	private String accessPointId;
	private String deviceId;

	/**
	 * Creates an empty DTO, to be filled by {@link #init(JsonObject)}.
	 */
	public OTAUGenericDeviceCommandDTO() {
	}

	/**
	 * @param callerId
	 *            the caller that gets the answer
	 * @param requestId
	 *            the caller's request
	 * @param commandType
	 *            the command
	 * @param accessPointId
	 *            the access point of the device
	 * @param deviceId
	 *            the device
	 */
	public OTAUGenericDeviceCommandDTO(String callerId, int requestId, OTAUCommandType commandType,
			String accessPointId, String deviceId) {
		this.callerId = callerId;
		this.requestId = requestId;
		this.commandType = commandType;
		this.accessPointId = accessPointId;
		this.deviceId = deviceId;
	}

	/**
	 * Fills the DTO from its JSON form.
	 *
	 * @param json
	 *            the JSON form
	 */
	public void init(JsonObject json) {
		callerId = json.getString(JSON_ELEMENT_CALLER_ID);
		requestId = json.getInteger(JSON_ELEMENT_REQUEST_ID, -1);
		commandType = OTAUCommandType.getByName(json.getString(JSON_ELEMENT_COMMAND_TYPE));
		accessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_ID);
		deviceId = json.getString(JSON_ELEMENT_DEVICE_ID);
	}

	/**
	 * @return the JSON form
	 */
	public JsonObject toJson() {
		return new JsonObject()
				.put(JSON_ELEMENT_CALLER_ID, callerId)
				.put(JSON_ELEMENT_REQUEST_ID, requestId)
				.put(JSON_ELEMENT_COMMAND_TYPE, commandType.name())
				.put(JSON_ELEMENT_ACCESS_POINT_ID, accessPointId)
				.put(JSON_ELEMENT_DEVICE_ID, deviceId);
	}

	/** @return the caller that gets the answer */
	public String getCallerId() {
		return callerId;
	}

	/** @return the caller's request */
	public int getRequestId() {
		return requestId;
	}

	/** @return the command */
	public OTAUCommandType getCommandType() {
		return commandType;
	}

	/** @return the access point of the device */
	public String getAccessPointId() {
		return accessPointId;
	}

	/** @return the device */
	public String getDeviceId() {
		return deviceId;
	}
}
