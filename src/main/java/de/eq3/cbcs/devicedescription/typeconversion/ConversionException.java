package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Thrown when a parameter value cannot be converted between its logical form
 * (Boolean, Integer, Double) and its physical form (the bytes on the radio).
 */
public class ConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            what could not be converted, and why
	 */
	public ConversionException(String message) {
		super(message);
	}
}
