package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when a backend command names a device of another access point than the
 * one it is sent to.
 */
public class WrongAccessPointException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param deviceId
	 *            the id of the device
	 * @param accessPointId
	 *            the id of the access point the command was sent to
	 */
	public WrongAccessPointException(String deviceId, String accessPointId) {
		super("Device " + deviceId + " does not belong to access point " + accessPointId);
	}
}
