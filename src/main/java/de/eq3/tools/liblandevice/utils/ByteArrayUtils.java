package de.eq3.tools.liblandevice.utils;

/**
 * Byte array helpers of the LAN device library.
 */
public final class ByteArrayUtils {

	private ByteArrayUtils() {
	}

	/**
	 * Parses a hex string, two digits a byte, either case.
	 *
	 * @param hex
	 *            the hex string, of even length
	 * @return the bytes
	 * @throws IllegalArgumentException
	 *             if the length is odd or a character is no hex digit
	 */
	public static byte[] getBytesFromHexString(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd length of hex string: " + hex);
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16), low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Not a hex string: " + hex);
			}
			data[i] = (byte) (high << 4 | low);
		}
		return data;
	}
}
