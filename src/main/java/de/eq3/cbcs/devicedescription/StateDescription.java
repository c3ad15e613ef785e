package de.eq3.cbcs.devicedescription;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

/**
 * The state parameters of a channel, by parameter name.
 */
public class StateDescription {
	private final HashMap<String, StateParameter> parameters;


	/**
	 * @param parameters
	 *            the parameters by name
	 */
	public StateDescription(HashMap<String, StateParameter> parameters) {
		this.parameters = parameters;
	}


	/**
	 * @param name
	 *            the parameter name
	 * @return the parameter, or null if there is none of that name
	 */
	public StateParameter getParameter(String name) {
		return parameters.get(name);
	}


	/**
	 * @return all parameters
	 */
	public Collection<StateParameter> getParameters() {
		return Collections.unmodifiableCollection(parameters.values());
	}


	@Override
	public String toString() {
		return "StateDescription " + parameters.keySet();
	}
}
