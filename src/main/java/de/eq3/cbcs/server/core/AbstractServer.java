package de.eq3.cbcs.server.core;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.core.ServiceProperties;

/**
 * Base of the servers: general initialisation.
 */
public abstract class AbstractServer {

	/**
	 * General initialisation: installs the logger factory named by the
	 * property "Log.Factory".
	 *
	 * @throws ClassNotFoundException
	 *             if the logger factory class is not found
	 */
	public void initialize() throws ClassNotFoundException {
		String factoryClass = ServiceProperties.get("Log.Factory");
		if (!factoryClass.isEmpty()) {
			try {
				EQ3LoggerFactory.setLoggerFactory((EQ3LoggerFactory.ILoggerFactory) Class.forName(factoryClass)
						.newInstance());
			} catch (InstantiationException | IllegalAccessException e) {
				throw new ClassNotFoundException("Cannot instantiate log factory " + factoryClass, e);
			}
		}
	}
}
