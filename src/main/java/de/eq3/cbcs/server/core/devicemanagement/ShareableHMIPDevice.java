package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import io.vertx.core.shareddata.Shareable;

/**
 * A {@link HMIPDevice} that can be put into a Vert.x LocalMap
 * ("devicemanagement.hmip.devices", key = device id). The map holds the instance
 * itself, so all verticles share one device object.
 */
public class ShareableHMIPDevice extends HMIPDevice implements Shareable {

	/**
	 * Creates a newly included device, see
	 * {@link HMIPDevice#HMIPDevice(String, HMIPDeviceDescription, String, DeviceType)}.
	 *
	 * @param sgtin
	 *            the device id
	 * @param deviceDescription
	 *            the description of the device family
	 * @param address
	 *            the radio address as hex string
	 * @param deviceType
	 *            the device type
	 */
	public ShareableHMIPDevice(String sgtin, HMIPDeviceDescription deviceDescription, String address,
			DeviceType deviceType) {
		super(sgtin, deviceDescription, address, deviceType);
	}

	/**
	 * Creates a device with known radio state, see
	 * {@link HMIPDevice#HMIPDevice(String, HMIPDeviceDescription, String, int, int, byte, ListenerMode, DeviceType)}.
	 *
	 * @param sgtin
	 *            the device id
	 * @param deviceDescription
	 *            the description of the device family
	 * @param address
	 *            the radio address as hex string
	 * @param firmwareVersion
	 *            the firmware version
	 * @param securityCounter
	 *            the security counter
	 * @param telegramCounter
	 *            the telegram counter
	 * @param rxModes
	 *            the listener mode the device was included with
	 * @param deviceType
	 *            the device type
	 */
	public ShareableHMIPDevice(String sgtin, HMIPDeviceDescription deviceDescription, String address,
			int firmwareVersion, int securityCounter, byte telegramCounter, ListenerMode rxModes,
			DeviceType deviceType) {
		super(sgtin, deviceDescription, address, firmwareVersion, securityCounter, telegramCounter, rxModes,
				deviceType);
	}
}
