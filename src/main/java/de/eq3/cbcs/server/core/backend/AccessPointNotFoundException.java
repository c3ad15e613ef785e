package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when no suitable access point is known.
 */
public class AccessPointNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            what access point was looked for
	 */
	public AccessPointNotFoundException(String message) {
		super(message);
	}
}
