package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.NumericTypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.TimeTypeConverter;

/**
 * The definition of a configuration parameter: a channel, link or service
 * parameter that is stored in a parameter list of the device.
 */
public class ConfigurationParameter extends AbstractParameter {
	private final int list;


	/**
	 * @param name
	 *            the parameter name, e.g. "LOGIC_COMBINATION"
	 * @param dataType
	 *            the logical data type (BOOLEAN, INTEGER, FLOAT, ENUM, STRING
	 *            or ACTION)
	 * @param defaultValue
	 *            the default value, or null
	 * @param minValue
	 *            the minimum value, or null
	 * @param maxValue
	 *            the maximum value, or null
	 * @param list
	 *            the number of the parameter list that holds the parameter
	 * @param index
	 *            the index of the parameter's first byte in that list
	 * @param size
	 *            the number of bytes of the parameter
	 */
	public ConfigurationParameter(String name, String dataType, Object defaultValue, Object minValue,
					Object maxValue, int list, int index, int size) {
		this(name, dataType, defaultValue, minValue, maxValue, list, index, size, 1, null, null);
	}


	/**
	 * @param name
	 *            the parameter name, e.g. "LOGIC_COMBINATION"
	 * @param dataType
	 *            the logical data type (BOOLEAN, INTEGER, FLOAT, ENUM, STRING
	 *            or ACTION)
	 * @param defaultValue
	 *            the default value, or null
	 * @param minValue
	 *            the minimum value, or null
	 * @param maxValue
	 *            the maximum value, or null
	 * @param list
	 *            the number of the parameter list that holds the parameter
	 * @param index
	 *            the index of the parameter's first byte in that list
	 * @param size
	 *            the number of bytes of the parameter
	 * @param factor
	 *            the physical value of logical 1 (see {@link NumericTypeConverter})
	 * @param conversion
	 *            "time" for a time in seconds ({@link TimeTypeConverter}), or null
	 * @param enumValues
	 *            the value names of an ENUM by ordinal, or null
	 */
	public ConfigurationParameter(String name, String dataType, Object defaultValue, Object minValue,
					Object maxValue, int list, int index, int size, double factor, String conversion,
					String[] enumValues) {
		super(name, dataType, defaultValue, minValue, maxValue, index, size, factor, conversion, enumValues);
		this.list = list;
	}


	/**
	 * @return the logical data type
	 */
	public String getDataType() {
		return getLogicalDataType();
	}


	/**
	 * @return the number of the parameter list that holds the parameter
	 */
	public int getList() {
		return list;
	}


	/**
	 * @return READ and WRITE
	 */
	@Override
	public IOOperations getIoOperations() {
		return new IOOperations(IOOperations.READ | IOOperations.WRITE);
	}


	@Override
	public String toString() {
		return "ConfigurationParameter [" + getName() + ", " + getLogicalDataType() + ", default=" + getDefaultValue()
						+ ", list=" + list + ", index=" + getIndex() + ", size=" + getSize() + "]";
	}
}
