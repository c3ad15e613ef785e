package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * What the address of a {@link LinkPartnerAddress} is.
 */
public enum LinkPartnerAddressType {
	/** No link partner: the device's own (channel) parameter lists. */
	NO_LINK_PARTNER((byte) 0x00),
	/** The 3-byte HmIP radio address of a device. */
	HM_ADDRESS((byte) 0x01);

	private final byte value;

	LinkPartnerAddressType(byte value) {
		this.value = value;
	}

	/**
	 * @return the type byte on the radio
	 */
	public byte getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the type byte on the radio
	 * @return the type
	 * @throws InvalidEnumValueException
	 *             if no type has the value
	 */
	public static LinkPartnerAddressType getByValue(byte value) throws InvalidEnumValueException {
		for (LinkPartnerAddressType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		throw new InvalidEnumValueException(LinkPartnerAddressType.class, value);
	}
}
