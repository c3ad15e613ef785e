/*
 * Adapts SLF4J to the program's own IEQ3Logger interface. getLogger looks up an SLF4J logger by
 * name and returns an anonymous wrapper whose methods each forward to it unchanged. Level checks,
 * plain messages, {}-style format arguments and throwables all pass straight through. Formatting
 * and filtering therefore follow whatever SLF4J binding and configuration are on the classpath.
 */
package de.eq3.cbcs.util.logging.slf4j;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger factory on SLF4J, the default "Log.Factory".
 */
public class Slf4jLoggerFactory implements EQ3LoggerFactory.ILoggerFactory {

	@Override
	public IEQ3Logger getLogger(String name) {
		// The anonymous wrapper below captures this logger. Each call of getLogger builds a new
		// wrapper object around it.
		final Logger log = LoggerFactory.getLogger(name);
		return new IEQ3Logger() {
			public boolean isTraceEnabled() { return log.isTraceEnabled(); }
			public boolean isDebugEnabled() { return log.isDebugEnabled(); }
			public boolean isWarnEnabled() { return log.isWarnEnabled(); }
			public void trace(String message) { log.trace(message); }
			// The varargs array goes to SLF4J's Object... overload. If a Throwable is the last
			// argument and no {} placeholder consumes it, SLF4J logs it as the exception. The same
			// holds for the other format methods.
			public void trace(String format, Object... arguments) { log.trace(format, arguments); }
			public void trace(String message, Throwable t) { log.trace(message, t); }
			public void debug(String message) { log.debug(message); }
			public void debug(String format, Object... arguments) { log.debug(format, arguments); }
			public void debug(String message, Throwable t) { log.debug(message, t); }
			public void info(String message) { log.info(message); }
			public void info(String format, Object... arguments) { log.info(format, arguments); }
			public void info(String message, Throwable t) { log.info(message, t); }
			public void warn(String message) { log.warn(message); }
			public void warn(String format, Object... arguments) { log.warn(format, arguments); }
			public void warn(String message, Throwable t) { log.warn(message, t); }
			public void error(String message) { log.error(message); }
			public void error(String format, Object... arguments) { log.error(format, arguments); }
			public void error(String message, Throwable t) { log.error(message, t); }
		};
	}
}
