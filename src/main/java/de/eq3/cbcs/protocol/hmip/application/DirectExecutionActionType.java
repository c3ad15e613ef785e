package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * What a {@link DirectExecutionCommandFrame} asks the channel to do. The value is
 * the direct execution code of the state parameters (see
 * de.eq3.cbcs.devicedescription.StateParameter).
 */
public enum DirectExecutionActionType {
	/** Lock the channel. */
	LOCK((byte) 0x00),
	/** Unlock the channel. */
	UNLOCK((byte) 0x01),
	/** Go to a level (0 = off), optionally within a time span and for an on time. */
	EXECUTION_START((byte) 0x02),
	/** Stop the running execution. */
	EXECUTION_STOP((byte) 0x03),
	/** Device specific data records ({@link DirectExecutionData}). */
	DEVICE_SPECIFIC((byte) 0x04),
	/** Identify the channel (e.g. blink), optionally for an on time. */
	IDENTIFY((byte) 0x06);

	private final byte value;

	DirectExecutionActionType(byte value) {
		this.value = value;
	}

	/**
	 * @return the action byte of the frame
	 */
	public byte getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the action byte of the frame
	 * @return the action
	 * @throws InvalidEnumValueException
	 *             if no action has the value
	 */
	public static DirectExecutionActionType getByValue(byte value) throws InvalidEnumValueException {
		for (DirectExecutionActionType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		throw new InvalidEnumValueException(DirectExecutionActionType.class, value);
	}
}
