package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * The service list that a {@link ServiceFrame} asks for or answers with. The
 * request carries {@link #getValue()}, the answer {@link #getAckValue()}, which
 * is the number of the service list in the device description.
 */
public enum ServiceType {
	/** No valid service list. */
	INVALID_OR_UNKNOWN((byte) 0x00, (byte) 0x00),
	/** Service list 1: manufacturer, device type, firmware version. */
	DEVICE_INFO((byte) 0x81, (byte) 0x01),
	/** Service list 2: radio information such as the duty cycle level. */
	RADIO_INFO((byte) 0x82, (byte) 0x02);

	private final byte value;
	private final byte ackValue;

	ServiceType(byte value, byte ackValue) {
		this.value = value;
		this.ackValue = ackValue;
	}

	/**
	 * @return the service type byte of a request
	 */
	public byte getValue() {
		return value;
	}

	/**
	 * @return the service type byte of the answer, the number of the service list
	 */
	public byte getAckValue() {
		return ackValue;
	}

	/**
	 * @param value
	 *            a service type byte of a request or an answer
	 * @return the service type
	 * @throws InvalidEnumValueException
	 *             if no valid service type has the value
	 */
	public static ServiceType getByValueOrAckValue(byte value) throws InvalidEnumValueException {
		for (ServiceType type : values()) {
			if (type != INVALID_OR_UNKNOWN && (type.value == value || type.ackValue == value)) {
				return type;
			}
		}
		throw new InvalidEnumValueException(ServiceType.class, value);
	}
}
