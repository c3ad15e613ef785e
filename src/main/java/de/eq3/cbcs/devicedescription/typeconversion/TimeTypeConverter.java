package de.eq3.cbcs.devicedescription.typeconversion;

import de.eq3.cbcs.protocol.hmip.application.DirectExecutionTime;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * The converter of FLOAT parameters that hold a time in seconds (conversion
 * "time" in the parameter catalogue). The physical value is the 2-byte time of
 * {@link DirectExecutionTime}: a 2-bit time base and a 14-bit factor, the
 * smallest base that holds the time.
 */
public class TimeTypeConverter implements ITypeConverter {

	private final int size;
	private final Object minValue;
	private final Object maxValue;

	/**
	 * @param size
	 *            the number of bytes on the radio (2; 0 for a value only sent in
	 *            direct execution frames)
	 * @param minValue
	 *            the minimum in seconds, or null
	 * @param maxValue
	 *            the maximum in seconds, or null
	 */
	public TimeTypeConverter(int size, Object minValue, Object maxValue) {
		this.size = size;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException {
		if (!(logicalValue instanceof Number)) {
			throw new ConversionException("Not a number: " + logicalValue);
		}
		double seconds = ((Number) logicalValue).doubleValue();
		NumericTypeConverter.checkRange(seconds, minValue, maxValue);
		DirectExecutionTime time;
		try {
			time = DirectExecutionTime.fromSeconds(seconds);
		} catch (IllegalArgumentException e) {
			throw new ConversionException(e.getMessage());
		}
		byte[] physical = new byte[Math.max(4, size)];
		System.arraycopy(time.toBytes(), 0, physical, physical.length - 2, 2);
		return physical;
	}

	@Override
	public Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException {
		try {
			return new DirectExecutionTime(physicalValue).getSeconds();
		} catch (InvalidParameterLengthException e) {
			throw new ConversionException("Not a time: " + ByteArrayUtils.getHexString(physicalValue));
		}
	}

	@Override
	public String toString() {
		return "TimeTypeConverter [size=" + size + "]";
	}
}
