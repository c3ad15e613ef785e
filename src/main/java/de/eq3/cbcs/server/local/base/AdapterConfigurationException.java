package de.eq3.cbcs.server.local.base;

/**
 * Thrown when the adapter configuration is invalid.
 */
public class AdapterConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdapterConfigurationException(String message) {
		super(message);
	}
}
