package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Which key of the joining device protects the network key in a
 * {@link DeviceInclusionAcceptFrame}.
 */
public enum InclusionKeyMode {
	VIA_DEVICE_MASTER_KEY((byte) 0x00),
	VIA_DEVICE_LOCAL_KEY((byte) 0x01);

	private final byte value;

	InclusionKeyMode(byte value) {
		this.value = value;
	}

	/**
	 * @return the key mode byte on the radio
	 */
	public byte getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the key mode byte on the radio
	 * @return the key mode
	 * @throws InvalidEnumValueException
	 *             if no mode has the value
	 */
	public static InclusionKeyMode getByValue(byte value) throws InvalidEnumValueException {
		for (InclusionKeyMode mode : values()) {
			if (mode.value == value) {
				return mode;
			}
		}
		throw new InvalidEnumValueException(InclusionKeyMode.class, value);
	}
}
