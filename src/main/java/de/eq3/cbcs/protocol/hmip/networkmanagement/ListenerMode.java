package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * The operation (listener) mode of a HmIP device: when it listens to the radio,
 * and so how a frame must be sent to reach it. The value is the operation-mode
 * byte of the inclusion frames and link commands; bit 0x80 (access controller)
 * is not part of it. Bit 0x01 marks cyclic listening, 0x02 triple burst, 0x04
 * single burst.
 */
public enum ListenerMode {
	PERMANENT_LISTENER((byte) 0x00),
	CYCLIC_LISTENER((byte) 0x01),
	TRIPLE_BURST_LISTENER((byte) 0x02),
	CYCLIC_AND_TRIPLE_BURST_LISTENER((byte) 0x03),
	SINGLE_BURST_LISTENER((byte) 0x04),
	CYCLIC_AND_SINGLE_BURST_LISTENER((byte) 0x05),
	EVENT_LISTENER((byte) 0x06),
	EVENT_LISTENER_WITH_POWER_SAVE((byte) 0x07),
	PERMANENT_LISTENER_WIRED((byte) 0x08);

	private static final byte ACCESS_CONTROLLER_FLAG = (byte) 0x80;

	private final byte value;

	ListenerMode(byte value) {
		this.value = value;
	}

	/**
	 * @return the operation-mode byte
	 */
	public byte getValue() {
		return value;
	}

	/**
	 * @return true if the device does not listen all the time
	 */
	public boolean isNonPermanentListener() {
		return this != PERMANENT_LISTENER && this != PERMANENT_LISTENER_WIRED;
	}

	/**
	 * @param value
	 *            the operation-mode byte; the access-controller bit is ignored
	 * @return the listener mode
	 * @throws InvalidEnumValueException
	 *             if no mode has the value
	 */
	public static ListenerMode getByValue(byte value) throws InvalidEnumValueException {
		byte mode = (byte) (value & ~ACCESS_CONTROLLER_FLAG);
		for (ListenerMode listenerMode : values()) {
			if (listenerMode.value == mode) {
				return listenerMode;
			}
		}
		throw new InvalidEnumValueException(ListenerMode.class, value);
	}
}
