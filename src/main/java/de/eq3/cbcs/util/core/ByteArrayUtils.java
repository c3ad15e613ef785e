package de.eq3.cbcs.util.core;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Static helpers for byte arrays: hex strings, big-endian numbers, sub-arrays and the 26-character key strings.
 */
public class ByteArrayUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** Alphabet of key strings: base 32 without the letters D, I, O and V. */
	private static final String KEY_ALPHABET = "0123456789ABCEFGHJKLMNPQRSTUWXYZ";

	private static final int KEY_STRING_LENGTH = 26;

	private static final int KEY_BYTES_LENGTH = 16;

	private ByteArrayUtils() {
	}

	/**
	 * Returns the bytes as upper-case hex, two digits a byte, without separators.
	 *
	 * @param data
	 *            the bytes; <code>null</code> gives an empty string
	 * @return the hex string, e.g. "B12345"
	 */
	public static String getHexString(byte[] data) {
		if (data == null) {
			return "";
		}
		char[] chars = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The shift sign-extends a negative byte, and the mask keeps only its high nibble. For
			// 0xB1 (-79), >> 4 gives -5, and & 0x0F then gives 0xB, so 'B'.
			chars[2 * i] = HEX[(data[i] >> 4) & 0x0F];
			chars[2 * i + 1] = HEX[data[i] & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * Parses a hex string (either case; an odd length gets a leading zero).
	 *
	 * @param hex
	 *            the hex string
	 * @return the bytes
	 * @throws IllegalArgumentException
	 *             if the string holds a character that is not a hex digit
	 */
	public static byte[] getBytes(String hex) {
		// A null string throws NullPointerException. "ABC" becomes "0ABC", giving {0x0A, 0xBC}.
		String digits = hex.trim();
		if (digits.length() % 2 != 0) {
			digits = "0" + digits;
		}
		byte[] data = new byte[digits.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int high = Character.digit(digits.charAt(2 * i), 16);
			int low = Character.digit(digits.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Not a hex string: " + hex);
			}
			data[i] = (byte) ((high << 4) | low);
		}
		return data;
	}

	/**
	 * Returns the lowest <code>length</code> bytes of a value, big endian.
	 *
	 * @param value
	 *            the value
	 * @param length
	 *            the number of bytes
	 * @return the bytes, most significant first
	 */
	public static byte[] getBytes(long value, int length) {
		// The value is shifted arithmetically. (0x123456, 2) gives {0x34, 0x56}, with the higher
		// bytes dropped; (-1, 3) gives FF FF FF.
		byte[] data = new byte[length];
		for (int i = length - 1; i >= 0; i--) {
			data[i] = (byte) value;
			value >>= 8;
		}
		return data;
	}

	/**
	 * Returns the bytes written to a buffer so far (index 0 up to its position).
	 *
	 * @param buffer
	 *            the buffer
	 * @return a copy of the used bytes
	 */
	public static byte[] getUsedData(ByteBuffer buffer) {
		// This copies from index 0 of the backing array, so the buffer must be a heap buffer whose
		// data starts there. array() throws for a direct or read-only buffer. The position is left
		// unchanged.
		return Arrays.copyOf(buffer.array(), buffer.position());
	}

	/**
	 * Returns the bytes from an index to the end.
	 *
	 * @param data
	 *            the bytes
	 * @param index
	 *            the first index to copy
	 * @return the copy, empty if index is the length
	 * @throws InvalidParameterLengthException
	 *             if index lies outside the data
	 */
	public static byte[] readToEnd(byte[] data, int index) throws InvalidParameterLengthException {
		// An index equal to the length is allowed and yields an empty copy.
		if (data == null || index < 0 || index > data.length) {
			throw new InvalidParameterLengthException("Cannot read from index " + index + " of "
					+ (data == null ? "null" : data.length + " bytes"));
		}
		return Arrays.copyOfRange(data, index, data.length);
	}

	/**
	 * Reads an unsigned big-endian number of up to 8 bytes.
	 *
	 * @param data
	 *            the bytes
	 * @param offset
	 *            the index of the most significant byte
	 * @param length
	 *            the number of bytes (0 to 8)
	 * @return the number
	 * @throws InvalidParameterLengthException
	 *             if the bytes are not there or length is more than 8
	 */
	public static long readLong(byte[] data, int offset, int length) throws InvalidParameterLengthException {
		if (length > 8) {
			throw new InvalidParameterLengthException("A long has at most 8 bytes, not " + length);
		}
		// With 8 bytes and the top bit set, the result is a negative long.
		return read(data, offset, length);
	}

	/**
	 * Reads an unsigned big-endian number of up to 4 bytes.
	 *
	 * @param data
	 *            the bytes
	 * @param offset
	 *            the index of the most significant byte
	 * @param length
	 *            the number of bytes (0 to 4)
	 * @return the number
	 * @throws InvalidParameterLengthException
	 *             if the bytes are not there or length is more than 4
	 */
	public static int readInt(byte[] data, int offset, int length) throws InvalidParameterLengthException {
		if (length > 4) {
			throw new InvalidParameterLengthException("An int has at most 4 bytes, not " + length);
		}
		// With 4 bytes and the top bit set, the cast gives a negative int: FF FF FF FF is -1.
		return (int) read(data, offset, length);
	}

	private static long read(byte[] data, int offset, int length) throws InvalidParameterLengthException {
		if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
			throw new InvalidParameterLengthException("Cannot read " + length + " bytes at " + offset + " of "
					+ (data == null ? "null" : data.length + " bytes"));
		}
		long value = 0;
		for (int i = offset; i < offset + length; i++) {
			// The mask makes each byte unsigned: {0x01, 0xFF} gives 0x01FF = 511.
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}

	/**
	 * Checks the length of a parameter.
	 *
	 * @param data
	 *            the parameter
	 * @param length
	 *            the length it must have
	 * @param name
	 *            the parameter's name for the message
	 * @throws InvalidParameterLengthException
	 *             if data is null or has another length
	 */
	public static void validateParameterLength(byte[] data, int length, String name)
			throws InvalidParameterLengthException {
		if (data == null || data.length != length) {
			throw new InvalidParameterLengthException(name + " must have " + length + " bytes, not "
					+ (data == null ? "null" : String.valueOf(data.length)));
		}
	}

	/**
	 * Decodes a key string: 26 characters of base 32 (alphabet 0-9, A-C, E-H, J-N, P-U, W-Z; lower case accepted),
	 * most significant first, into 16 bytes. A shorter value comes out right-aligned after zero bytes.
	 *
	 * @param keyString
	 *            the key string
	 * @return the 16 bytes
	 * @throws IllegalArgumentException
	 *             if the string has a character outside the alphabet or a value beyond 16 bytes
	 */
	public static byte[] convertKeyStringToBytes(String keyString) {
		BigInteger value = BigInteger.ZERO;
		BigInteger base = BigInteger.valueOf(KEY_ALPHABET.length());
		for (char c : keyString.trim().toUpperCase().toCharArray()) {
			// The input was upper-cased above, so d, i, o and v are rejected as well.
			int digit = KEY_ALPHABET.indexOf(c);
			if (digit < 0) {
				throw new IllegalArgumentException("Not a key string: " + keyString);
			}
			value = value.multiply(base).add(BigInteger.valueOf(digit));
		}
		byte[] magnitude = value.toByteArray();
		// toByteArray is two's complement. A value with bit 127 set gets a leading 0x00 sign byte,
		// 17 bytes in all, and that byte is dropped here. A single 0 byte (value zero) is kept.
		int start = (magnitude.length > 1 && magnitude[0] == 0) ? 1 : 0;
		int length = magnitude.length - start;
		// 26 base-32 digits hold up to 130 bits (32^26 = 2^130), so this checks the value, not the
		// character count. Leading '0's may make the string longer than 26.
		if (length > KEY_BYTES_LENGTH) {
			throw new IllegalArgumentException("Key string exceeds 16 bytes: " + keyString);
		}
		byte[] key = new byte[KEY_BYTES_LENGTH];
		// The result is right-aligned: "1Z" is 1 * 32 + 31 = 63, giving fifteen zero bytes and
		// then 0x3F.
		System.arraycopy(magnitude, start, key, KEY_BYTES_LENGTH - length, length);
		return key;
	}

	/**
	 * Encodes bytes (up to 16, read as one unsigned big-endian number) as a 26-character key string, the inverse of
	 * {@link #convertKeyStringToBytes(String)}.
	 *
	 * @param data
	 *            the bytes
	 * @return the key string, left-padded with '0'
	 */
	public static String convertBytesToKeyString(byte[] data) {
		// Signum 1 reads the bytes as unsigned. The loop always writes 26 digits, with '0' in the
		// unused high positions.
		BigInteger value = new BigInteger(1, data);
		BigInteger base = BigInteger.valueOf(KEY_ALPHABET.length());
		char[] chars = new char[KEY_STRING_LENGTH];
		for (int i = KEY_STRING_LENGTH - 1; i >= 0; i--) {
			BigInteger[] divRem = value.divideAndRemainder(base);
			chars[i] = KEY_ALPHABET.charAt(divRem[1].intValue());
			value = divRem[0];
		}
		return new String(chars);
	}
}
