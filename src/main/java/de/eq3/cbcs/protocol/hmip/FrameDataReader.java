package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Arrays;

/**
 * Reads the fields of an encoded frame one after the other; reading past the
 * end throws {@link InvalidParameterLengthException}.
 */
public class FrameDataReader {

	private final byte[] data;
	private int position;

	/**
	 * @param data
	 *            the bytes to read
	 * @throws InvalidParameterLengthException
	 *             if data is null
	 */
	public FrameDataReader(byte[] data) throws InvalidParameterLengthException {
		if (data == null) {
			throw new InvalidParameterLengthException("No frame data");
		}
		this.data = data;
	}

	/**
	 * @return the next byte
	 * @throws InvalidParameterLengthException
	 *             if there is none
	 */
	public byte readByte() throws InvalidParameterLengthException {
		return readBytes(1)[0];
	}

	/**
	 * @param length
	 *            the number of bytes
	 * @return the next bytes
	 * @throws InvalidParameterLengthException
	 *             if there are fewer
	 */
	public byte[] readBytes(int length) throws InvalidParameterLengthException {
		if (length < 0 || position + length > data.length) {
			throw new InvalidParameterLengthException("Cannot read " + length + " bytes at " + position + " of a "
					+ data.length + "-byte frame");
		}
		byte[] bytes = Arrays.copyOfRange(data, position, position + length);
		position += length;
		return bytes;
	}

	/**
	 * @param length
	 *            the number of bytes, at most 4
	 * @return the next bytes as unsigned big-endian number
	 * @throws InvalidParameterLengthException
	 *             if there are fewer bytes
	 */
	public int readInt(int length) throws InvalidParameterLengthException {
		int value = 0;
		for (byte b : readBytes(length)) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/**
	 * @return the bytes not read yet (maybe none)
	 */
	public byte[] readToEnd() {
		byte[] bytes = Arrays.copyOfRange(data, position, data.length);
		position = data.length;
		return bytes;
	}

	/**
	 * @return the number of bytes not read yet
	 */
	public int remaining() {
		return data.length - position;
	}
}
