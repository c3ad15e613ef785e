package de.eq3.cbcs.lib.communicationadapter;

/**
 * The options byte of low level MAC transmissions and receptions (see HomeMaticIPTRXCommAdapter for the framing).
 */
public enum LowLevelMacOption implements ILowLevelMacOption {

	/** Transmit with a wake-up burst in front (for devices that listen in bursts). */
	BURST((byte) 0x01),

	/** Transmit without listening before talking (no clear channel assessment). */
	NO_CCA((byte) 0x02),

	/** After the transmission keep the receiver on continuously instead of the default RX mode. */
	RX_CONTINUOUS((byte) 0x04),

	/** In an RX event: the frame's checksum was right. */
	CRC_OK((byte) 0x80);

	private final byte value;

	private LowLevelMacOption(byte value) {
		this.value = value;
	}

	@Override
	public byte getValue() {
		return value;
	}
}
