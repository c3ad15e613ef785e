package de.eq3.cbcs.server.core.persistence;

/**
 * Thrown when a stored configuration has no entry for a channel index.
 */
public class InvalidChannelIndexException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param channelIndex
	 *            the channel index that has no entry
	 */
	public InvalidChannelIndexException(int channelIndex) {
		super("No configuration for channel index " + channelIndex);
	}

	/**
	 * @param message
	 *            the message
	 */
	public InvalidChannelIndexException(String message) {
		super(message);
	}
}
