package de.eq3.cbcs.devicedescription.channelspecification.serviceparameter;

import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The device info service parameters that every device has.
 */
public class DeviceInfoParameterFactory {
	private static final List<ParameterMapKey> DEFAULT_DEVICE_INFO_PARAMETER_KEYS = Collections
					.unmodifiableList(Arrays.asList(new ParameterMapKey("MANUFACTURER_CODE"),
									new ParameterMapKey("DEVICE_TYPE"), new ParameterMapKey("FIRMWARE_VERSION")));

	private DeviceInfoParameterFactory() {}


	/**
	 * @return the keys of the device info service parameters of every device
	 */
	public static Iterable<ParameterMapKey> getDefaultDeviceInfoParameterKeys() {
		return DEFAULT_DEVICE_INFO_PARAMETER_KEYS;
	}
}
