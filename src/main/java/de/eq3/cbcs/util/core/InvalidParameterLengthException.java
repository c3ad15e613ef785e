package de.eq3.cbcs.util.core;

/**
 * Thrown when a byte array or a value has not the length a protocol element needs.
 */
public class InvalidParameterLengthException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            what was too short or too long
	 */
	public InvalidParameterLengthException(String message) {
		super(message);
	}
}
