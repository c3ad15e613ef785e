package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * The BidCos PARAMETER_DESCRIPTION struct of one parameter. A null value of
 * DEFAULT, MIN or MAX leaves the member out, because RPC has no null.
 */
public class ParameterDescription extends RpcStruct {

	private static final long serialVersionUID = 1L;

	/**
	 * @param struct
	 *            the members to start with; they are copied
	 */
	public ParameterDescription(RpcStruct struct) {
		putAll(struct);
	}

	/**
	 * @param identifier
	 *            the ID (parameter name)
	 */
	public void setIdentifier(String identifier) {
		put("ID", identifier);
	}

	/**
	 * @return the ID (parameter name)
	 */
	public String getIdentifier() {
		return (String) get("ID");
	}

	/**
	 * @param dataType
	 *            the TYPE (BOOL, INTEGER, FLOAT, ENUM, STRING, ACTION)
	 */
	public void setDataType(String dataType) {
		put("TYPE", dataType);
	}

	/**
	 * @param operations
	 *            the OPERATIONS bits (read, write, event)
	 */
	public void setOperations(int operations) {
		put("OPERATIONS", operations);
	}

	/**
	 * @param flags
	 *            the FLAGS (0x01 visible, 0x08 service, ...)
	 */
	public void setFlags(int flags) {
		put("FLAGS", flags);
	}

	/**
	 * @param defaultValue
	 *            the DEFAULT value
	 */
	public void setDefaultValue(Object defaultValue) {
		putValue("DEFAULT", defaultValue);
	}

	/**
	 * @param minimumValue
	 *            the MIN value
	 */
	public void setMinimumValue(Object minimumValue) {
		putValue("MIN", minimumValue);
	}

	/**
	 * @param maximumValue
	 *            the MAX value
	 */
	public void setMaximumValue(Object maximumValue) {
		putValue("MAX", maximumValue);
	}

	/**
	 * @param valueList
	 *            the VALUE_LIST of an enum, by ordinal
	 */
	public void setValueList(String[] valueList) {
		put("VALUE_LIST", valueList);
	}

	/**
	 * @param tabOrder
	 *            the TAB_ORDER
	 */
	public void setTabOrder(int tabOrder) {
		put("TAB_ORDER", tabOrder);
	}

	/**
	 * @param unit
	 *            the UNIT
	 */
	public void setUnit(String unit) {
		put("UNIT", unit);
	}

	/**
	 * @param control
	 *            the CONTROL
	 */
	public void setControl(String control) {
		put("CONTROL", control);
	}

	private void putValue(String key, Object value) {
		if (value == null) {
			remove(key);
		} else {
			put(key, value);
		}
	}
}
