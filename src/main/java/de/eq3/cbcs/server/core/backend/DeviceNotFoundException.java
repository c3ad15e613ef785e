package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when a backend command names a device that is not included.
 */
public class DeviceNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param deviceId
	 *            the id of the unknown device
	 */
	public DeviceNotFoundException() {
		super("Device not found");
	}

	public DeviceNotFoundException(String deviceId) {
		super("Device not found: " + deviceId);
	}
}
