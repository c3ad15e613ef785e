/*
 * Key of the shared device type map, made of manufacturer code and device type id. Two keys are
 * equal when both numbers match, and hashCode is built from the same two numbers. Being Shareable,
 * it can be stored in a Vert.x LocalMap.
 */
package de.eq3.cbcs.server.core.devicedescriptions;

import de.eq3.cbcs.devicedescription.DeviceType;

import io.vertx.core.shareddata.Shareable;

/**
 * Key of the shared device type map: manufacturer code and device type id.
 */
public class DeviceTypeMapKey implements Shareable {

	private final int manufacturerCode;

	private final int deviceTypeId;

	public DeviceTypeMapKey(DeviceType deviceType) {
		this(deviceType.getManufacturerCode(), deviceType.getId());
	}

	public DeviceTypeMapKey(int manufacturerCode, int deviceTypeId) {
		this.manufacturerCode = manufacturerCode;
		this.deviceTypeId = deviceTypeId;
	}

	/**
	 * @return the manufacturer code
	 */
	public int getManufacturerCode() {
		return manufacturerCode;
	}

	/**
	 * @return the device type id
	 */
	public int getDeviceTypeId() {
		return deviceTypeId;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares both fields and nothing else, which keeps equals consistent with hashCode.
		return obj instanceof DeviceTypeMapKey && ((DeviceTypeMapKey) obj).manufacturerCode == manufacturerCode
				&& ((DeviceTypeMapKey) obj).deviceTypeId == deviceTypeId;
	}

	@Override
	public int hashCode() {
		// Puts the manufacturer code above the low 16 bits, e.g. code 1 and type 5 give 65541.
		return manufacturerCode * 65536 + deviceTypeId;
	}

	@Override
	public String toString() {
		return manufacturerCode + ":" + deviceTypeId;
	}
}
