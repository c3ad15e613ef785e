package de.eq3.cbcs.lib.communicationadapter;

/**
 * How a radio frame is sent: plainly, or after a wake-up burst for devices that only listen in bursts.
 */
public enum BurstMode {

	/** No burst, for devices that listen all the time. */
	Normal((byte) 0x00),

	/** One wake-up burst in front of the frame. */
	Burst((byte) 0x01),

	/** Three wake-up bursts in front of the frame. */
	TrippleBurst((byte) 0x02);

	private final byte value;

	private BurstMode(byte value) {
		this.value = value;
	}

	/**
	 * @return the value of this mode on the serial line
	 */
	public byte getValue() {
		return value;
	}
}
