package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * What the payload of a HmIP frame carries, as given in the MAC header.
 */
public enum FrameContentType {
	HM_IP_NETWORK_MANAGEMENT((byte) 0x01),
	HM_IP_ROUTE_MANAGEMENT((byte) 0x02),
	HM_IP_APPLICATION((byte) 0x03);

	private final byte value;

	FrameContentType(byte value) {
		this.value = value;
	}

	/**
	 * @return the value in the MAC header
	 */
	public byte getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value in the MAC header
	 * @return the content type
	 * @throws InvalidEnumValueException
	 *             if no content type has the value
	 */
	public static FrameContentType getByValue(byte value) throws InvalidEnumValueException {
		for (FrameContentType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		throw new InvalidEnumValueException(FrameContentType.class, value);
	}
}
