package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

/**
 * The response codes on the line, the first payload byte of every RESPONSE. The codes are the same in all
 * subsystems.
 */
public enum LowLevelMacResponseType {

	/** Done. */
	ACK((byte) 0x00),

	/** Failed. */
	ERROR((byte) 0x01),

	/** Busy, try again later. */
	BUSY((byte) 0x02),

	/** Parameters wrong (e.g. a payload of the wrong length). */
	INVALID_INPUT((byte) 0x03),

	/** Aborted. */
	ABORT((byte) 0x04),

	/** Transceiver busy. */
	TRX_BUSY((byte) 0x05),

	/** Channel not clear, nothing sent. */
	CCA_FAILED((byte) 0x06),

	/** Any other code. */
	UNKNOWN((byte) 0x7F);

	private final byte value;

	private LowLevelMacResponseType(byte value) {
		this.value = value;
	}

	/**
	 * @return the response code on the line
	 */
	public byte getValue() {
		return value;
	}

	/**
	 * @param value
	 *            a response code
	 * @return its type, {@link #UNKNOWN} if there is none
	 */
	public static LowLevelMacResponseType fromValue(byte value) {
		for (LowLevelMacResponseType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
