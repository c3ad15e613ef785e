package de.eq3.cbcs.lib.commdevice;

import java.io.IOException;

/**
 * A link to a radio module that carries whole frames: the device adds and checks the line framing, its users see
 * only the frame content (see {@link FrameCodec}).
 */
public interface ICommDevice {

	/**
	 * Sets who receives the content of every valid frame that comes in. Frames that arrive while no listener is set
	 * are dropped.
	 *
	 * @param listener
	 *            the listener, or <code>null</code>
	 */
	void setFrameListener(ICommDeviceFrameListener listener);

	/**
	 * Sends one frame.
	 *
	 * @param content
	 *            the frame content (subsystem, sequence number, command and payload)
	 * @throws IOException
	 *             if the link cannot write
	 */
	void sendFrame(byte[] content) throws IOException;

	/**
	 * Closes the link; no frames come in afterwards.
	 */
	void close();
}
