package de.eq3.cbcs.lib.lanrouting.protocol;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * What a LAN routing frame carries (byte 3 of {@link RoutingHeader}): the HmIP content types with the values of
 * {@link de.eq3.cbcs.protocol.hmip.mac.FrameContentType}, and the routing protocol's own frames.
 */
public enum RouterFrameContentType {
	HM_IP_NETWORK_MANAGEMENT((byte) 0x01),
	HM_IP_ROUTE_MANAGEMENT((byte) 0x02),
	HM_IP_APPLICATION((byte) 0x03),
	/** Sequence number validation between master and router: [type 0x00][flags: bit 1 request, bit 0 response][number 8]. */
	HM_IP_BACKBONE_CONTROL((byte) 0x08),
	/** Configuration of a router by its master: [configuration type][sequence number][router SGTIN 12]. */
	ROUTER_CONFIGURATION((byte) 0x09);

	private final byte value;

	RouterFrameContentType(byte value) {
		this.value = value;
	}

	/**
	 * @return the value on the wire
	 */
	public byte getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value on the wire
	 * @return the content type
	 * @throws InvalidEnumValueException
	 *             if no content type has the value
	 */
	public static RouterFrameContentType getByValue(byte value) throws InvalidEnumValueException {
		for (RouterFrameContentType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		throw new InvalidEnumValueException(RouterFrameContentType.class, value);
	}
}
