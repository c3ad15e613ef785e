package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when a backend command sets some values of a direct execution command
 * but leaves out one that must come with them.
 */
public class MissingNonOptionalParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String parameterName;

	/**
	 * @param parameterName
	 *            the name of the missing parameter
	 */
	public MissingNonOptionalParameterException(String parameterName) {
		super("Missing non-optional parameter: " + parameterName);
		this.parameterName = parameterName;
	}

	/**
	 * @return the name of the missing parameter
	 */
	public String getParameterName() {
		return parameterName;
	}
}
