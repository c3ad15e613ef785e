package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * The type of a device specific {@link DirectExecutionData} record. The type
 * gives the number of data bytes of the record.
 */
public enum DirectExecutionDataType {
	/** Four 2-bit fields: "valid" bit and value bit. */
	LOGIC((byte) 0x00, 1),
	/** 2-bit mode in bits 6-7 and 6-bit value. */
	TEMPERATURE_SET_POINT((byte) 0x01, 1),
	/** 2-bit mode in bits 6-7 and 6-bit value. */
	DIFFERENTIAL_TEMPERATURE((byte) 0x02, 1),
	/** A {@link DirectExecutionTime}: 2-bit time base and 14-bit factor. */
	DURATION((byte) 0x03, 2),
	/** Two values: bytes 0-1 and 2-3 their upper bytes, byte 4 a nibble of each, bytes 5 and 6 their lowest bytes. */
	PERIOD((byte) 0x04, 7),
	/** An unsigned 16-bit number. */
	UNSIGNED_INTEGER_16BIT((byte) 0x05, 2),
	/** An enumeration value. */
	ENUMERATION((byte) 0x06, 1),
	/** A 3-byte radio address. */
	ADDRESS((byte) 0x07, 3),
	/** A level, 0 = off. */
	LEVEL((byte) 0x08, 1),
	/** 24 flags. */
	FLAG_REGISTER_24((byte) 0x09, 3);

	private final byte value;
	/**
	 * Fixed per type, for example DURATION has 2 data bytes and PERIOD 7.
	 */
	private final int length;

	DirectExecutionDataType(byte value, int length) {
		this.value = value;
		this.length = length;
	}

	/**
	 * @return the type byte of the record
	 */
	public byte getValue() {
		return value;
	}

	/**
	 * @return the number of data bytes of a record of this type
	 */
	public int getLength() {
		return length;
	}

	/**
	 * @param value
	 *            the type byte of the record
	 * @return the type
	 * @throws InvalidEnumValueException
	 *             if no type has the value
	 */
	public static DirectExecutionDataType getByValue(byte value) throws InvalidEnumValueException {
		// Linear search over the ten types; their type bytes 0x00 to 0x09 are all distinct, so at
		// most one matches.
		for (DirectExecutionDataType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		// An unknown type byte also leaves the record's length unknown, so the caller cannot skip
		// such a record; it gets an exception instead of null.
		throw new InvalidEnumValueException(DirectExecutionDataType.class, value);
	}
}
