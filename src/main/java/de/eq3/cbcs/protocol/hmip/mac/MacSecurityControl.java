package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Whether a frame asks for MAC security (bit 6 of the MAC control byte, see
 * {@link de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory}). This project's
 * frame encoding carries the flag but applies no security itself.
 */
public enum MacSecurityControl {
	MAC_SECURITY_DISABLED((byte) 0x00),
	MAC_SECURITY_ENABLED((byte) 0x01);

	private final byte value;

	MacSecurityControl(byte value) {
		this.value = value;
	}

	/**
	 * @return the value of the flag
	 */
	public byte getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value of the flag
	 * @return the security control
	 * @throws InvalidEnumValueException
	 *             if no constant has the value
	 */
	public static MacSecurityControl getByValue(byte value) throws InvalidEnumValueException {
		for (MacSecurityControl control : values()) {
			if (control.value == value) {
				return control;
			}
		}
		throw new InvalidEnumValueException(MacSecurityControl.class, value);
	}
}
