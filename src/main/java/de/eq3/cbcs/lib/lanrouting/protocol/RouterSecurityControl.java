package de.eq3.cbcs.lib.lanrouting.protocol;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Whether the encrypted part of a LAN routing frame is encrypted and carries a MIC (bit 0 of byte 4 of
 * {@link RoutingHeader}).
 */
public enum RouterSecurityControl {
	MAC_SECURITY_DISABLED((byte) 0x00),
	ROUTER_SECURITY_ENABLED((byte) 0x01);

	private final byte value;

	RouterSecurityControl(byte value) {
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
	 * @return the security control
	 * @throws InvalidEnumValueException
	 *             if no constant has the value
	 */
	public static RouterSecurityControl getByValue(byte value) throws InvalidEnumValueException {
		for (RouterSecurityControl control : values()) {
			if (control.value == value) {
				return control;
			}
		}
		throw new InvalidEnumValueException(RouterSecurityControl.class, value);
	}
}
