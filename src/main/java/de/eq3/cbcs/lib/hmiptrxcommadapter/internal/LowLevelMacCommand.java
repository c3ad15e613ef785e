package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

/**
 * The command codes of the low level MAC subsystem (3).
 */
public enum LowLevelMacCommand {

	/** Send a raw frame and set the RX mode afterwards. Payload: timestamp (2), options (1), frame. */
	TX_WITH_RX_MODE_SET((byte) 0x01),

	/** Wait for a live OTAU info frame of a device. Payload: timeout in ms (2), SGTIN (12). */
	WAIT_FOR_HMIP_LIVE_OTAU_INFO_FRAME((byte) 0x02),

	/** Back to the default RX mode. No payload. */
	RX_MODE_DEFAULT((byte) 0x03),

	/** The module's answer. Payload: response code (1). */
	RESPONSE(SubSystem.RESPONSE),

	/** The module received a raw frame. Payload: timestamp (2), options (1), RSSI (1), frame. */
	RX_EVENT((byte) 0x81),

	/** Any other code. */
	UNKNOWN((byte) 0x7F);

	private final byte value;

	private LowLevelMacCommand(byte value) {
		this.value = value;
	}

	/**
	 * @return the command code on the line
	 */
	public byte getValue() {
		return value;
	}

	/**
	 * @param value
	 *            a command code
	 * @return its command, {@link #UNKNOWN} if there is none
	 */
	public static LowLevelMacCommand fromValue(byte value) {
		for (LowLevelMacCommand command : values()) {
			if (command.value == value) {
				return command;
			}
		}
		return UNKNOWN;
	}
}
