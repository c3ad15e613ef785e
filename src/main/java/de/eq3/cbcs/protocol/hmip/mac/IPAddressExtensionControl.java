package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Whether a frame is routed through a router, so that its MAC header also
 * carries the IP (end-to-end) source and destination addresses (bits 4-5 of the
 * MAC control byte, see {@link de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory}).
 * FIRST_ROUTED: sent by the end point to a router, the IP destination is the
 * final receiver. LAST_ROUTED: sent by a router, the IP source is the original
 * sender.
 */
public enum IPAddressExtensionControl {
	NONE((byte) 0x00),
	FIRST_ROUTED((byte) 0x01),
	LAST_ROUTED((byte) 0x02);

	private final byte value;

	IPAddressExtensionControl(byte value) {
		this.value = value;
	}

	/**
	 * @return the value in the MAC control byte (bits 4-5)
	 */
	public byte getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value in the MAC control byte (bits 4-5)
	 * @return the extension control
	 * @throws InvalidEnumValueException
	 *             if no constant has the value
	 */
	public static IPAddressExtensionControl getByValue(byte value) throws InvalidEnumValueException {
		for (IPAddressExtensionControl control : values()) {
			if (control.value == value) {
				return control;
			}
		}
		throw new InvalidEnumValueException(IPAddressExtensionControl.class, value);
	}
}
