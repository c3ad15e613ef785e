package de.eq3.cbcs.devicedescription;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

/**
 * A set of configuration parameters (channel, link or service parameters),
 * by parameter name.
 */
public class ConfigurationDescription {
	private final HashMap<String, ConfigurationParameter> parameters;


	/**
	 * @param parameters
	 *            the parameters by name
	 */
	public ConfigurationDescription(HashMap<String, ConfigurationParameter> parameters) {
		this.parameters = parameters;
	}


	/**
	 * @param name
	 *            the parameter name
	 * @return the parameter, or null if there is none of that name
	 */
	public ConfigurationParameter getParameter(String name) {
		return parameters.get(name);
	}


	/**
	 * @return all parameters
	 */
	public Collection<ConfigurationParameter> getParameters() {
		return Collections.unmodifiableCollection(parameters.values());
	}


	@Override
	public String toString() {
		return "ConfigurationDescription " + parameters.keySet();
	}
}
