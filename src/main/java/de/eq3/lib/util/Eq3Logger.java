package de.eq3.lib.util;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

/**
 * Logger facade of the CCU side; hands every call on to the server's {@link IEQ3Logger}. Messages use SLF4J-style
 * {} placeholders.
 */
public class Eq3Logger {

	private final IEQ3Logger logger;

	/**
	 * Creates a logger named after a class.
	 *
	 * @param clazz
	 *            the class that logs
	 */
	public Eq3Logger(Class<?> clazz) {
		this.logger = EQ3LoggerFactory.getLogger(clazz);
	}

	/**
	 * Logs an error with its cause.
	 *
	 * @param message
	 *            the message
	 * @param t
	 *            the cause
	 */
	public void error(String message, Throwable t) {
		logger.error(message, t);
	}

	/**
	 * Logs a debug message.
	 *
	 * @param format
	 *            the message with {} placeholders
	 * @param arguments
	 *            the values of the placeholders
	 */
	public void debug(String format, Object... arguments) {
		logger.debug(format, arguments);
	}
}
