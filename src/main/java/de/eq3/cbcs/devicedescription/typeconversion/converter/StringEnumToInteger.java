package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NumericTypeConverter;

import java.util.Arrays;

/**
 * The converter of ENUM parameters whose values have names (attribute values
 * of the parameter catalogue). A logical value is a name or an ordinal (a
 * Number); read back it is the name (an ordinal without a name stays the
 * Integer). The numeric work is done by a
 * {@link NumericTypeConverter}.
 */
public class StringEnumToInteger implements ITypeConverter {

	private final String[] enumString;
	private final NumericTypeConverter numericConverter;

	/**
	 * @param enumString
	 *            the value names by ordinal
	 * @param numericConverter
	 *            the converter of the ordinal
	 */
	public StringEnumToInteger(String[] enumString, NumericTypeConverter numericConverter) {
		this.enumString = enumString.clone();
		this.numericConverter = numericConverter;
	}

	/**
	 * @return the value names by ordinal
	 */
	public String[] getEnumString() {
		return enumString.clone();
	}

	@Override
	public byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException {
		Object ordinal = logicalValue;
		if (logicalValue instanceof String) {
			int index = Arrays.asList(enumString).indexOf(logicalValue);
			if (index < 0) {
				throw new ConversionException("Unknown value " + logicalValue + " of " + Arrays.toString(enumString));
			}
			ordinal = index;
		} else if (logicalValue instanceof Number
				&& (((Number) logicalValue).doubleValue() < 0 || ((Number) logicalValue).doubleValue() >= enumString.length)) {
			throw new ConversionException("No value " + logicalValue + " in " + Arrays.toString(enumString));
		}
		return numericConverter.convertLogicalToPhysical(ordinal);
	}

	@Override
	public Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException {
		Object ordinal = numericConverter.convertPhysicalToLogical(physicalValue);
		int index = ((Number) ordinal).intValue();
		return index >= 0 && index < enumString.length ? enumString[index] : ordinal;
	}

	@Override
	public String toString() {
		return "StringEnumToInteger " + Arrays.toString(enumString);
	}
}
