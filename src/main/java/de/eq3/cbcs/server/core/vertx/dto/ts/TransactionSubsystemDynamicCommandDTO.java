package de.eq3.cbcs.server.core.vertx.dto.ts;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_CALLER_ID;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_CHANNEL_INDEX;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_COMMAND_TYPE;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_REQUEST_ID;

import io.vertx.core.json.JsonObject;

/**
 * A command to the transaction subsystem about one channel of a device, e.g. to read its configuration.
 */
public class TransactionSubsystemDynamicCommandDTO {

	private String accessPointId;
	private String deviceId;
	private TransactionSubsystemCommandType commandType = TransactionSubsystemCommandType.UNKNOWN;
	private String callerId;
	private int requestId = -1;
	private int channelIndex;

	/**
	 * Creates an empty DTO, to be filled by {@link #init(JsonObject)}.
	 */
	public TransactionSubsystemDynamicCommandDTO() {
	}

	/**
	 * @param accessPointId
	 *            the access point of the device
	 * @param deviceId
	 *            the device
	 * @param commandType
	 *            the command
	 * @param callerId
	 *            the caller that gets the answer
	 * @param requestId
	 *            the caller's request
	 * @param channelIndex
	 *            the channel
	 */
	public TransactionSubsystemDynamicCommandDTO(String accessPointId, String deviceId,
			TransactionSubsystemCommandType commandType, String callerId, int requestId, int channelIndex) {
		this.accessPointId = accessPointId;
		this.deviceId = deviceId;
		this.commandType = commandType;
		this.callerId = callerId;
		this.requestId = requestId;
		this.channelIndex = channelIndex;
	}

	/**
	 * Fills the DTO from its JSON form.
	 *
	 * @param json
	 *            the JSON form
	 */
	public void init(JsonObject json) {
		accessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_ID);
		deviceId = json.getString(JSON_ELEMENT_DEVICE_ID);
		commandType = TransactionSubsystemCommandType.getByName(json.getString(JSON_ELEMENT_COMMAND_TYPE));
		callerId = json.getString(JSON_ELEMENT_CALLER_ID);
		requestId = json.getInteger(JSON_ELEMENT_REQUEST_ID, -1);
		channelIndex = json.getInteger(JSON_ELEMENT_CHANNEL_INDEX, 0);
	}

	/**
	 * @return the JSON form
	 */
	public JsonObject toJson() {
		return new JsonObject()
				.put(JSON_ELEMENT_ACCESS_POINT_ID, accessPointId)
				.put(JSON_ELEMENT_DEVICE_ID, deviceId)
				.put(JSON_ELEMENT_COMMAND_TYPE, commandType.name())
				.put(JSON_ELEMENT_CALLER_ID, callerId)
				.put(JSON_ELEMENT_REQUEST_ID, requestId)
				.put(JSON_ELEMENT_CHANNEL_INDEX, channelIndex);
	}

	/** @return the access point of the device */
	public String getAccessPointId() {
		return accessPointId;
	}

	/** @return the device */
	public String getDeviceId() {
		return deviceId;
	}

	/** @return the command */
	public TransactionSubsystemCommandType getCommandType() {
		return commandType;
	}

	/** @return the caller that gets the answer */
	public String getCallerId() {
		return callerId;
	}

	/** @return the caller's request */
	public int getRequestId() {
		return requestId;
	}

	/** @return the channel */
	public int getChannelIndex() {
		return channelIndex;
	}
}
