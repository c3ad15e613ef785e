package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NumericTypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.TimeTypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

/**
 * What configuration and state parameters have in common: name, logical data
 * type, default and range, the place of the value's bytes and the converter
 * between the logical value and those bytes.
 */
public abstract class AbstractParameter {
	private final String name;
	private final String dataType;
	private final Object defaultValue;
	private final Object minValue;
	private final Object maxValue;
	private final int index;
	private final int size;
	private final ITypeConverter typeConverter;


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
	 *            the index of the value's first byte (in its parameter list or
	 *            in the channel status)
	 * @param size
	 *            the number of bytes of the value
	 * @param factor
	 *            the physical value of logical 1 (see {@link NumericTypeConverter})
	 * @param conversion
	 *            "time" for a time in seconds ({@link TimeTypeConverter}), or null
	 * @param enumValues
	 *            the value names of an ENUM by ordinal ({@link StringEnumToInteger}),
	 *            or null
	 */
	protected AbstractParameter(String name, String dataType, Object defaultValue, Object minValue,
					Object maxValue, int index, int size, double factor, String conversion, String[] enumValues) {
		this.name = name;
		this.dataType = dataType;
		this.defaultValue = defaultValue;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.index = index;
		this.size = size;
		NumericTypeConverter numeric = new NumericTypeConverter(dataType, size, minValue, maxValue, factor);
		this.typeConverter = "time".equals(conversion) ? new TimeTypeConverter(size, minValue, maxValue)
						: enumValues != null ? new StringEnumToInteger(enumValues, numeric) : numeric;
	}


	/**
	 * @return the parameter name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @return the logical data type (BOOLEAN, INTEGER, FLOAT, ENUM, STRING or
	 *         ACTION)
	 */
	public String getLogicalDataType() {
		return dataType;
	}


	/**
	 * @return the logical data type
	 */
	public LogicalType getLogicalType() {
		return LogicalType.valueOf(dataType);
	}


	/**
	 * @return what can be done with the value (BidCos OPERATIONS)
	 */
	public abstract IOOperations getIoOperations();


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
	 * @return the index of the value's first byte (in its parameter list or in
	 *         the channel status)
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


	/**
	 * @return the converter between the logical value and the bytes of the value
	 *         (the last {@link #getSize()} bytes of the physical value)
	 */
	public ITypeConverter getTypeConverter() {
		return typeConverter;
	}
}
