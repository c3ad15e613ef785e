package de.eq3.cbcs.protocol.hmip;

/**
 * Thrown when a byte read from a frame (or elsewhere) is not the value of any
 * constant of the enum it is looked up in.
 */
public class InvalidEnumValueException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the message
	 */
	public InvalidEnumValueException(String message) {
		super(message);
	}

	/**
	 * @param enumType
	 *            the enum the value was looked up in
	 * @param value
	 *            the unknown value
	 */
	public InvalidEnumValueException(Class<?> enumType, int value) {
		super("Invalid value 0x" + Integer.toHexString(value & 0xFF) + " for " + enumType.getSimpleName());
	}
}
