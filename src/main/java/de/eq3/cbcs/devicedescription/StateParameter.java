package de.eq3.cbcs.devicedescription;

/**
 * The definition of a state parameter: a value of a channel that the device
 * reports in its status and that may be set directly.
 */
public class StateParameter {
	private final String name;
	private final String dataType;
	private final Object defaultValue;
	private final Object minValue;
	private final Object maxValue;
	private final int index;
	private final int size;


	/**
	 * @param name
	 *            the parameter name, e.g. "STATE"
	 * @param dataType
	 *            the logical data type (BOOLEAN, INTEGER, FLOAT, ENUM, STRING
	 *            or ACTION)
	 * @param defaultValue
	 *            the default value, or null
	 * @param minValue
	 *            the minimum value, or null
	 * @param maxValue
	 *            the maximum value, or null
	 * @param index
	 *            the index of the value's first byte in the channel status
	 * @param size
	 *            the number of bytes of the value
	 */
	public StateParameter(String name, String dataType, Object defaultValue, Object minValue, Object maxValue,
					int index, int size) {
		this.name = name;
		this.dataType = dataType;
		this.defaultValue = defaultValue;
		this.minValue = minValue;
		this.maxValue = maxValue;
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
	 * @return the index of the value's first byte in the channel status
	 */
	public int getIndex() {
		return index;
	}


	/**
	 * @return the number of bytes of the value
	 */
	public int getSize() {
		return size;
	}


	@Override
	public String toString() {
		return "StateParameter [" + name + ", " + dataType + ", default=" + defaultValue + ", index=" + index
						+ ", size=" + size + "]";
	}
}
