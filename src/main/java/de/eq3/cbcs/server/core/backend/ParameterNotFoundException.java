package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when a backend command names a parameter that the channel (or device)
 * does not have.
 */
public class ParameterNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String parameterName;

	/**
	 * @param parameterName
	 *            the name of the unknown parameter
	 */
	public ParameterNotFoundException(String parameterName) {
		super("Parameter not found: " + parameterName);
		this.parameterName = parameterName;
	}

	/**
	 * @return the name of the unknown parameter
	 */
	public String getParameterName() {
		return parameterName;
	}
}
