package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.Objects;

/**
 * The key of a parameter definition in the parameter catalogues: the
 * parameter ID and an optional subtype that tells variants of the same
 * parameter apart.
 */
public class ParameterMapKey {
	private final String parameterID;
	private final String subtype;


	/**
	 * @param parameterID
	 *            the parameter ID, e.g. "STATE"
	 */
	public ParameterMapKey(String parameterID) {
		this(parameterID, null);
	}


	/**
	 * @param parameterID
	 *            the parameter ID, e.g. "LOGIC_COMBINATION"
	 * @param subtype
	 *            the variant of the parameter, or null for the plain one
	 */
	public ParameterMapKey(String parameterID, String subtype) {
		this.parameterID = parameterID;
		this.subtype = subtype;
	}


	/**
	 * @return the parameter ID
	 */
	public String getParameterID() {
		return parameterID;
	}


	/**
	 * @return the variant of the parameter, or null for the plain one
	 */
	public String getSubtype() {
		return subtype;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ParameterMapKey)) {
			return false;
		}
		ParameterMapKey other = (ParameterMapKey) obj;
		return Objects.equals(parameterID, other.parameterID) && Objects.equals(subtype, other.subtype);
	}


	@Override
	public int hashCode() {
		return Objects.hash(parameterID, subtype);
	}


	@Override
	public String toString() {
		return subtype == null ? parameterID : parameterID + "/" + subtype;
	}
}
