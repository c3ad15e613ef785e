package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * A time of a direct execution (time span, on time) or of a parameter with
 * conversion "time": on the radio 2 bytes, a 2-bit time base in the top bits and
 * a 14-bit factor. The time is factor * unit of the base: 0 = 0.1 s, 1 = 1 s,
 * 2 = 1 min, 3 = 1 h.
 */
public class DirectExecutionTime {

	/** The largest factor. */
	public static final int MAX_FACTOR = 0x3FFF;
	private static final double[] UNIT_SECONDS = { 0.1, 1, 60, 3600 };

	private final byte timeBase;
	private final int factor;

	/**
	 * @param physicalValue
	 *            a physical value whose last 2 bytes are the time
	 * @throws InvalidParameterLengthException
	 *             if there are fewer than 2 bytes
	 */
	public DirectExecutionTime(byte[] physicalValue) throws InvalidParameterLengthException {
		if (physicalValue == null || physicalValue.length < 2) {
			throw new InvalidParameterLengthException("A time needs 2 bytes");
		}
		int high = physicalValue[physicalValue.length - 2] & 0xFF;
		this.timeBase = (byte) (high >> 6);
		this.factor = ((high & 0x3F) << 8) | (physicalValue[physicalValue.length - 1] & 0xFF);
	}

	/**
	 * @param timeBase
	 *            the time base, 0 to 3
	 * @param factor
	 *            the factor, 0 to {@value #MAX_FACTOR}
	 * @throws IllegalArgumentException
	 *             if a value is out of its range
	 */
	public DirectExecutionTime(byte timeBase, int factor) {
		if (timeBase < 0 || timeBase > 3 || factor < 0 || factor > MAX_FACTOR) {
			throw new IllegalArgumentException("Invalid time: base " + timeBase + ", factor " + factor);
		}
		this.timeBase = timeBase;
		this.factor = factor;
	}

	/**
	 * @param seconds
	 *            the time in seconds
	 * @return the time with the smallest base that holds it (rounded to that base)
	 * @throws IllegalArgumentException
	 *             if the time is negative or longer than {@value #MAX_FACTOR}
	 *             hours
	 */
	public static DirectExecutionTime fromSeconds(double seconds) {
		if (seconds >= 0) {
			for (byte base = 0; base < UNIT_SECONDS.length; base++) {
				long factor = Math.round(seconds / UNIT_SECONDS[base]);
				if (factor <= MAX_FACTOR) {
					return new DirectExecutionTime(base, (int) factor);
				}
			}
		}
		throw new IllegalArgumentException("Time out of range: " + seconds + " s");
	}

	/**
	 * @return the time base, 0 to 3
	 */
	public byte getTimeBase() {
		return timeBase;
	}

	/**
	 * @return the factor
	 */
	public int getFactor() {
		return factor;
	}

	/**
	 * @return the time in seconds
	 */
	public double getSeconds() {
		return timeBase == 0 ? factor / 10.0 : factor * UNIT_SECONDS[timeBase];
	}

	/**
	 * @return the 2 bytes on the radio
	 */
	public byte[] toBytes() {
		return new byte[] { (byte) ((timeBase << 6) | (factor >> 8)), (byte) factor };
	}

	@Override
	public String toString() {
		return getSeconds() + "s";
	}
}
