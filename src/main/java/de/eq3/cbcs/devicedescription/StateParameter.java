package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.NumericTypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.TimeTypeConverter;

/**
 * The definition of a state parameter: a value of a channel that the device
 * reports in its status and that may be set directly.
 * <p>
 * How a value is set is given by its direct execution code (the
 * DirectExecutionActionType of the frame: 0 lock, 1 unlock, 2 execution start
 * with data index 0 level, 1 time span, 2 on time, 3 execution stop, 6
 * identify; -1 if the value cannot be set) and, for the generic device
 * specific data, by the direct execution data type, the data index and the
 * data type occurrence (see TransactionTaskFactory).
 */
public class StateParameter extends AbstractParameter {
	private final byte directExecutionCode;
	private final byte directExecutionDataType;
	private final byte dataIndex;
	private final byte dataTypeOccurrence;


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
		this(name, dataType, defaultValue, minValue, maxValue, index, size, 1, null, null, (byte) -1, (byte) -1,
						(byte) 0, (byte) 0);
	}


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
	 * @param factor
	 *            the physical value of logical 1 (see {@link NumericTypeConverter})
	 * @param conversion
	 *            "time" for a time in seconds ({@link TimeTypeConverter}), or null
	 * @param enumValues
	 *            the value names of an ENUM by ordinal, or null
	 * @param directExecutionCode
	 *            the direct execution code, -1 if the value cannot be set
	 * @param directExecutionDataType
	 *            the direct execution data type, -1 for none
	 * @param dataIndex
	 *            the data index within the direct execution code or data type
	 * @param dataTypeOccurrence
	 *            the occurrence of the data type in a direct execution frame
	 */
	public StateParameter(String name, String dataType, Object defaultValue, Object minValue, Object maxValue,
					int index, int size, double factor, String conversion, String[] enumValues, byte directExecutionCode,
					byte directExecutionDataType, byte dataIndex, byte dataTypeOccurrence) {
		super(name, dataType, defaultValue, minValue, maxValue, index, size, factor, conversion, enumValues);
		this.directExecutionCode = directExecutionCode;
		this.directExecutionDataType = directExecutionDataType;
		this.dataIndex = dataIndex;
		this.dataTypeOccurrence = dataTypeOccurrence;
	}


	/**
	 * @return the direct execution data type (a DirectExecutionDataType value),
	 *         -1 for none
	 */
	public byte getDataType() {
		return directExecutionDataType;
	}


	/**
	 * @return the direct execution code (a DirectExecutionActionType value), -1 if
	 *         the value cannot be set
	 */
	public byte getDirectExecutionCode() {
		return directExecutionCode;
	}


	/**
	 * @return the data index within the direct execution code or data type
	 */
	public byte getDataIndex() {
		return dataIndex;
	}


	/**
	 * @return the occurrence of the data type in a direct execution frame
	 */
	public byte getDataTypeOccurrence() {
		return dataTypeOccurrence;
	}


	/**
	 * @return READ and EVENT, and WRITE if the value can be set (it has a
	 *         direct execution code, or is an ACTION)
	 */
	@Override
	public IOOperations getIoOperations() {
		boolean writable = directExecutionCode != -1 || getLogicalType() == LogicalType.ACTION;
		return new IOOperations(IOOperations.READ | IOOperations.EVENT | (writable ? IOOperations.WRITE : 0));
	}


	@Override
	public String toString() {
		return "StateParameter [" + getName() + ", " + getLogicalDataType() + ", default=" + getDefaultValue()
						+ ", index=" + getIndex() + ", size=" + getSize() + ", directExecutionCode=" + directExecutionCode
						+ "]";
	}
}
