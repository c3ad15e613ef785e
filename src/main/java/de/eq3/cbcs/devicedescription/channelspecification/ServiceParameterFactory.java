package de.eq3.cbcs.devicedescription.channelspecification;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;

import java.util.HashMap;

/**
 * The catalogue of the service parameters (type "service" in the parameter
 * catalogue of {@link ConfigurationParameterFactory}).
 */
public class ServiceParameterFactory {

	private ServiceParameterFactory() {}


	/**
	 * @return a copy of the catalogue of all service parameters
	 */
	public static HashMap<ParameterMapKey, ConfigurationParameter> getServiceParameterList() {
		return new HashMap<ParameterMapKey, ConfigurationParameter>(ConfigurationParameterFactory.getServiceParameters());
	}
}
