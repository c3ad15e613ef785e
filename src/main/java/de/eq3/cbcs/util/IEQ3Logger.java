/*
 * Logging interface with five levels; each level has a plain message, a format with arguments, and
 * a message with a Throwable.
 */
package de.eq3.cbcs.util;

/**
 * Logger facade of the server. Messages use SLF4J-style {} placeholders.
 */
public interface IEQ3Logger {

	/**
	 * Only trace, debug and warn have such a check, so callers can skip building costly messages.
	 */
	boolean isTraceEnabled();

	boolean isDebugEnabled();

	boolean isWarnEnabled();

	void trace(String message);

	/**
	 * The arguments fill the {} placeholders of the format in order.
	 */
	void trace(String format, Object... arguments);

	void trace(String message, Throwable t);

	void debug(String message);

	void debug(String format, Object... arguments);

	void debug(String message, Throwable t);

	void info(String message);

	void info(String format, Object... arguments);

	void info(String message, Throwable t);

	void warn(String message);

	void warn(String format, Object... arguments);

	void warn(String message, Throwable t);

	void error(String message);

	void error(String format, Object... arguments);

	void error(String message, Throwable t);
}
