package de.eq3.cbcs.lib.commdevice;

/**
 * Receives the frames that come in over an {@link ICommDevice}.
 */
public interface ICommDeviceFrameListener {

	/**
	 * A valid frame came in. Called on the device's reader thread.
	 *
	 * @param content
	 *            the frame content (subsystem, sequence number, command and payload)
	 */
	void frameReceived(byte[] content);
}
