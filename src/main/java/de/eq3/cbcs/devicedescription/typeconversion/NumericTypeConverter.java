package de.eq3.cbcs.devicedescription.typeconversion;

import de.eq3.cbcs.util.core.ByteArrayUtils;

/**
 * The converter of BOOLEAN, ACTION, INTEGER, ENUM and FLOAT parameters. The
 * physical value is {@code round(logical value * factor)} (true = 1, false =
 * 0), in {@code size} bytes: unsigned, or two's complement if the parameter's
 * minimum is negative. Reading back, a BOOLEAN or ACTION is true for every
 * value but 0, and the other types are divided by the factor.
 */
public class NumericTypeConverter implements ITypeConverter {

	private final String logicalType;
	private final int size;
	private final Object minValue;
	private final Object maxValue;
	private final double factor;

	/**
	 * @param logicalType
	 *            BOOLEAN, ACTION, INTEGER, ENUM or FLOAT; other types have no
	 *            physical form
	 * @param size
	 *            the number of bytes on the radio; 0 for a value the server keeps
	 *            itself
	 * @param minValue
	 *            the minimum logical value, or null
	 * @param maxValue
	 *            the maximum logical value, or null
	 * @param factor
	 *            the physical value of logical 1 (not 0)
	 */
	public NumericTypeConverter(String logicalType, int size, Object minValue, Object maxValue, double factor) {
		this.logicalType = logicalType;
		this.size = size;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.factor = factor == 0 ? 1 : factor;
	}

	@Override
	public byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException {
		long raw;
		switch (String.valueOf(logicalType)) {
		case "BOOLEAN":
		case "ACTION":
			if (logicalValue instanceof Boolean) {
				raw = ((Boolean) logicalValue) ? 1 : 0;
			} else if (logicalValue instanceof Number) {
				raw = ((Number) logicalValue).doubleValue() != 0 ? 1 : 0;
			} else {
				throw new ConversionException("Not a boolean: " + logicalValue);
			}
			break;
		case "INTEGER":
		case "ENUM":
		case "FLOAT":
			if (!(logicalValue instanceof Number)) {
				throw new ConversionException("Not a number: " + logicalValue);
			}
			double value = ((Number) logicalValue).doubleValue();
			checkRange(value, minValue, maxValue);
			raw = Math.round(value * factor);
			break;
		default:
			throw new ConversionException("No physical form for type " + logicalType);
		}
		if (size > 0 && size < 8) {
			long lowest = isSigned() ? -(1L << (8 * size - 1)) : 0;
			long highest = isSigned() ? (1L << (8 * size - 1)) - 1 : (1L << (8 * size)) - 1;
			if (raw < lowest || raw > highest) {
				throw new ConversionException("Value " + logicalValue + " does not fit into " + size + " bytes");
			}
		}
		return ByteArrayUtils.getBytes(raw, Math.max(4, size));
	}

	@Override
	public Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException {
		int length = size == 0 ? (physicalValue == null ? 0 : physicalValue.length) : size;
		if (physicalValue == null || physicalValue.length < length || length == 0 || length > 8) {
			throw new ConversionException("Cannot read " + length + " bytes of " + ByteArrayUtils.getHexString(physicalValue));
		}
		long raw = 0;
		for (int i = physicalValue.length - length; i < physicalValue.length; i++) {
			raw = (raw << 8) | (physicalValue[i] & 0xFF);
		}
		if (isSigned() && length < 8 && (raw & (1L << (8 * length - 1))) != 0) {
			raw -= 1L << (8 * length);
		}
		switch (String.valueOf(logicalType)) {
		case "BOOLEAN":
		case "ACTION":
			return raw != 0;
		case "INTEGER":
		case "ENUM":
			return (int) Math.round(raw / factor);
		case "FLOAT":
			return raw / factor;
		default:
			throw new ConversionException("No logical form for type " + logicalType);
		}
	}

	private boolean isSigned() {
		return minValue instanceof Number && ((Number) minValue).doubleValue() < 0;
	}

	/**
	 * @param value
	 *            the logical value
	 * @param minValue
	 *            the minimum, or null (or no number) for none
	 * @param maxValue
	 *            the maximum, or null (or no number) for none
	 * @throws ConversionException
	 *             if the value is out of the range
	 */
	static void checkRange(double value, Object minValue, Object maxValue) throws ConversionException {
		if ((minValue instanceof Number && value < ((Number) minValue).doubleValue())
				|| (maxValue instanceof Number && value > ((Number) maxValue).doubleValue())) {
			throw new ConversionException("Value " + value + " out of range [" + minValue + ", " + maxValue + "]");
		}
	}

	@Override
	public String toString() {
		return "NumericTypeConverter [" + logicalType + ", size=" + size + ", factor=" + factor + "]";
	}
}
