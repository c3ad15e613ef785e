package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NumericTypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.TimeTypeConverter;

/**
 * The definition of a configuration parameter: a channel, link or service
 * parameter that is stored in a parameter list of the device.
 */
public class ConfigurationParameter {
	private final String name;
	private final String dataType;
	private final Object defaultValue;
	private final Object minValue;
	private final Object maxValue;
	private final int list;
	private final int index;
	private final int size;
	private final ITypeConverter typeConverter;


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
		this(name, dataType, defaultValue, minValue, maxValue, list, index, size, 1, null);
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
	 */
	public ConfigurationParameter(String name, String dataType, Object defaultValue, Object minValue,
					Object maxValue, int list, int index, int size, double factor, String conversion) {
		this.typeConverter = "time".equals(conversion) ? new TimeTypeConverter(size, minValue, maxValue)
						: new NumericTypeConverter(dataType, size, minValue, maxValue, factor);
		this.name = name;
		this.dataType = dataType;
		this.defaultValue = defaultValue;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.list = list;
		this.index = index;
		this.size = size;
	}


	/**
	 * @return the parameter name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @return the logical data type
	 */
	public String getDataType() {
		return dataType;
	}


	/**
	 * @return the default value, or null
	 */
	public Object getDefaultValue() {
		return defaultValue;
	}


	/**
	 * @return the minimum value, or null
	 */
	public Object getMinValue() {
		return minValue;
	}


	/**
	 * @return the maximum value, or null
	 */
	public Object getMaxValue() {
		return maxValue;
	}


	/**
	 * @return the number of the parameter list that holds the parameter
	 */
	public int getList() {
		return list;
	}


	/**
	 * @return the index of the parameter's first byte in its list
	 */
	public int getIndex() {
		return index;
	}


	/**
	 * @return the number of bytes of the parameter
	 */
	public int getSize() {
		return size;
	}


	/**
	 * @return the converter between the logical value and the bytes in the
	 *         parameter list (the last {@link #getSize()} bytes of the physical
	 *         value)
	 */
	public ITypeConverter getTypeConverter() {
		return typeConverter;
	}


	@Override
	public String toString() {
		return "ConfigurationParameter [" + name + ", " + dataType + ", default=" + defaultValue + ", list=" + list
						+ ", index=" + index + ", size=" + size + "]";
	}
}
