package de.eq3.cbcs.server.core.vertx.dto.fwloader;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_COMMAND_TYPE;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_MANUFACTURER_CODE;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_TYPE_ID;

import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;

import io.vertx.core.json.JsonObject;

/**
 * A command to the firmware update loader ("firmware.update.loader.command"), for one device type or, without one,
 * for all.
 */
public class FirmwareLoaderDeviceTypeCommandDTO {

	private FirmwareLoaderCommandType commandType = FirmwareLoaderCommandType.UNKNOWN;
	private DeviceTypeMapKey deviceTypeMapKey;

	/**
	 * Creates an empty DTO, to be filled by {@link #init(JsonObject)}.
	 */
	public FirmwareLoaderDeviceTypeCommandDTO() {
	}

	/**
	 * @param commandType
	 *            the command
	 * @param deviceTypeMapKey
	 *            the device type, null for none
	 */
	public FirmwareLoaderDeviceTypeCommandDTO(FirmwareLoaderCommandType commandType, DeviceTypeMapKey deviceTypeMapKey) {
		this.commandType = commandType;
		this.deviceTypeMapKey = deviceTypeMapKey;
	}

	/**
	 * Fills the DTO from its JSON form.
	 *
	 * @param json
	 *            the JSON form
	 */
	public void init(JsonObject json) {
		commandType = FirmwareLoaderCommandType.getByName(json.getString(JSON_ELEMENT_COMMAND_TYPE));
		Integer manufacturerCode = json.getInteger(JSON_ELEMENT_DEVICE_MANUFACTURER_CODE);
		Integer deviceTypeId = json.getInteger(JSON_ELEMENT_DEVICE_TYPE_ID);
		deviceTypeMapKey = manufacturerCode == null || deviceTypeId == null ? null
				: new DeviceTypeMapKey(manufacturerCode, deviceTypeId);
	}

	/**
	 * @return the JSON form
	 */
	public JsonObject toJson() {
		JsonObject json = new JsonObject().put(JSON_ELEMENT_COMMAND_TYPE, commandType.name());
		if (deviceTypeMapKey != null) {
			json.put(JSON_ELEMENT_DEVICE_MANUFACTURER_CODE, deviceTypeMapKey.getManufacturerCode())
					.put(JSON_ELEMENT_DEVICE_TYPE_ID, deviceTypeMapKey.getDeviceTypeId());
		}
		return json;
	}

	/** @return the command */
	public FirmwareLoaderCommandType getCommandType() {
		return commandType;
	}

	/** @return the device type, null for none */
	public DeviceTypeMapKey getDeviceTypeMapKey() {
		return deviceTypeMapKey;
	}
}
