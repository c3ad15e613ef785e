package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Converts the value of a parameter between its logical form, as the backends
 * see it (Boolean, Integer or Double), and its physical form, the bytes in a
 * frame.
 * <p>
 * The physical form is an unsigned (or, for a parameter whose minimum is
 * negative, two's complement) big-endian number, right-aligned in an array of
 * at least 4 bytes, or of the parameter's size if that is bigger. On the radio
 * the parameter takes the last {@code size} bytes of that array.
 */
public interface ITypeConverter {

	/**
	 * @param logicalValue
	 *            the logical value
	 * @return the physical value: at least 4 bytes, big-endian, right-aligned
	 * @throws ConversionException
	 *             if the value has the wrong type, is out of the parameter's range,
	 *             or does not fit into the parameter's size
	 */
	byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException;

	/**
	 * @param physicalValue
	 *            the physical value, big-endian; only the last {@code size} bytes
	 *            are read (all bytes if the parameter has size 0)
	 * @return the logical value (Boolean, Integer or Double)
	 * @throws ConversionException
	 *             if the bytes are too few, or the parameter's type has no physical
	 *             form
	 */
	Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException;
}
