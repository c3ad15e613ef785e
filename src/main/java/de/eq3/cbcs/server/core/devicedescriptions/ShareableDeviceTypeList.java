package de.eq3.cbcs.server.core.devicedescriptions;

import de.eq3.cbcs.devicedescription.DeviceType;

import io.vertx.core.shareddata.Shareable;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device types stored under one {@link DeviceTypeMapKey} in the shared
 * device type map. The map hands out this same instance.
 */
public class ShareableDeviceTypeList extends CopyOnWriteArrayList<DeviceType> implements Shareable {

	private static final long serialVersionUID = 1L;

	/**
	 * @param firmwareVersion
	 *            a device's firmware version
	 * @return the device type whose firmware range holds the version, else the first one; null if the list is empty
	 */
	public DeviceType getForFirmwareVersion(int firmwareVersion) {
		for (DeviceType deviceType : this) {
			if (deviceType.getMinVersion().getVersionAsInt() <= firmwareVersion
					&& firmwareVersion <= deviceType.getMaxVersion().getVersionAsInt()) {
				return deviceType;
			}
		}
		return isEmpty() ? null : get(0);
	}
}
