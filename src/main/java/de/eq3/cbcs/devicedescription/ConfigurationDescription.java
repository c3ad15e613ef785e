package de.eq3.cbcs.devicedescription;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;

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


	/**
	 * @return the parameters grouped by the number of their parameter list (for
	 *         a service description: the service list number), by name
	 */
	public SortedMap<Integer, HashMap<String, ConfigurationParameter>> getParameterLists() {
		SortedMap<Integer, HashMap<String, ConfigurationParameter>> lists = new TreeMap<Integer, HashMap<String, ConfigurationParameter>>();
		for (ConfigurationParameter parameter : parameters.values()) {
			HashMap<String, ConfigurationParameter> list = lists.get(parameter.getList());
			if (list == null) {
				list = new HashMap<String, ConfigurationParameter>();
				lists.put(parameter.getList(), list);
			}
			list.put(parameter.getName(), parameter);
		}
		return lists;
	}


	@Override
	public String toString() {
		return "ConfigurationDescription " + parameters.keySet();
	}
}
