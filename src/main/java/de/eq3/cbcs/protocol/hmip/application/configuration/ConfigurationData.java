package de.eq3.cbcs.protocol.hmip.application.configuration;

/**
 * One byte of a parameter list: its index and value. A parameter of several
 * bytes takes as many consecutive indexes, big-endian. On the radio 2 bytes:
 * [index][value].
 */
public class ConfigurationData {

	private final byte index;
	private final byte value;

	/**
	 * @param index
	 *            the index in the parameter list
	 * @param value
	 *            the value of the byte
	 */
	public ConfigurationData(byte index, byte value) {
		this.index = index;
		this.value = value;
	}

	/**
	 * @return the index in the parameter list
	 */
	public byte getIndex() {
		return index;
	}

	/**
	 * @return the value of the byte
	 */
	public byte getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.format("%02X=%02X", index & 0xFF, value & 0xFF);
	}
}
