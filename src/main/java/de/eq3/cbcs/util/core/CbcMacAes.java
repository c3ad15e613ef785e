package de.eq3.cbcs.util.core;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CCM style (RFC 3610, no associated data): {@link #encryptOrDecrypt} is the counter mode part,
 * {@link #calculateMIC} the CBC-MAC part, both with the same nonce of 7 to 13 bytes (L = 15 - nonce length). The
 * counter block is <code>flags (L - 1) | nonce | counter (L bytes, big endian)</code>, counting from 1 for the data;
 * the MIC is the CBC-MAC over <code>B0 = flags (8 * (M - 2) / 2 + L - 1) | nonce | data length (L bytes)</code> and
 * the zero-padded data, cut to M bytes and XORed with the key stream of counter 0. Keys have 16 bytes.
 */
public final class CbcMacAes {

	private static final int BLOCK_LENGTH = 16;
	private static final int KEY_LENGTH = 16;
	private static final int DEFAULT_MIC_LENGTH = 4;

	private CbcMacAes() {
	}

	/**
	 * Encrypts or decrypts (the same operation) in counter mode.
	 *
	 * @param key
	 *            the 16-byte key
	 * @param data
	 *            the data, any length
	 * @param nonce
	 *            the nonce, 7 to 13 bytes
	 * @return the result, as long as the data
	 * @throws InvalidParameterLengthException
	 *             if key or nonce have a wrong length
	 */
	public static byte[] encryptOrDecrypt(byte[] key, byte[] data, byte[] nonce) throws InvalidParameterLengthException {
		Cipher aes = getCipher(key);
		validateNonce(nonce);
		byte[] result = new byte[data.length];
		for (int offset = 0; offset < data.length; offset += BLOCK_LENGTH) {
			byte[] keyStream = encryptBlock(aes, counterBlock(nonce, offset / BLOCK_LENGTH + 1));
			for (int i = offset; i < Math.min(offset + BLOCK_LENGTH, data.length); i++)
				result[i] = (byte) (data[i] ^ keyStream[i - offset]);
		}
		return result;
	}

	/**
	 * Calculates the 4-byte MIC of plain data.
	 *
	 * @param key
	 *            the 16-byte key
	 * @param data
	 *            the plain data
	 * @param nonce
	 *            the nonce, 7 to 13 bytes
	 * @return the MIC (4 bytes)
	 * @throws InvalidParameterLengthException
	 *             if key or nonce have a wrong length
	 */
	public static byte[] calculateMIC(byte[] key, byte[] data, byte[] nonce) throws InvalidParameterLengthException {
		return calculateMIC(key, data, nonce, DEFAULT_MIC_LENGTH);
	}

	/**
	 * Calculates the MIC of plain data.
	 *
	 * @param key
	 *            the 16-byte key
	 * @param data
	 *            the plain data
	 * @param nonce
	 *            the nonce, 7 to 13 bytes
	 * @param micLength
	 *            the length of the MIC: 4, 6, 8, 10, 12, 14 or 16
	 * @return the MIC
	 * @throws InvalidParameterLengthException
	 *             if key, nonce or MIC length are wrong
	 */
	public static byte[] calculateMIC(byte[] key, byte[] data, byte[] nonce, int micLength)
			throws InvalidParameterLengthException {
		Cipher aes = getCipher(key);
		validateNonce(nonce);
		if (micLength < 4 || micLength > BLOCK_LENGTH || micLength % 2 != 0)
			throw new InvalidParameterLengthException("MIC length must be 4 to 16 and even, not " + micLength);
		int lengthFieldSize = BLOCK_LENGTH - 1 - nonce.length;
		byte[] mac = new byte[BLOCK_LENGTH];
		mac[0] = (byte) ((((micLength - 2) / 2) << 3) | (lengthFieldSize - 1));
		System.arraycopy(nonce, 0, mac, 1, nonce.length);
		long length = data.length;
		for (int i = BLOCK_LENGTH - 1; i > nonce.length; i--, length >>>= 8)
			mac[i] = (byte) length;
		mac = encryptBlock(aes, mac);
		for (int offset = 0; offset < data.length; offset += BLOCK_LENGTH) {
			for (int i = offset; i < Math.min(offset + BLOCK_LENGTH, data.length); i++)
				mac[i - offset] ^= data[i];
			mac = encryptBlock(aes, mac);
		}
		byte[] keyStream = encryptBlock(aes, counterBlock(nonce, 0));
		byte[] mic = new byte[micLength];
		for (int i = 0; i < micLength; i++)
			mic[i] = (byte) (mac[i] ^ keyStream[i]);
		return mic;
	}

	/**
	 * @param sgtin
	 *            the joining device's 12-byte SGTIN
	 * @param nonce
	 *            a 4-byte nonce (of the device or of the access point)
	 * @return the 13-byte nonce of the network key exchange: the last 9 bytes of the SGTIN, then the nonce
	 * @throws InvalidParameterLengthException
	 *             if SGTIN or nonce have a wrong length
	 */
	public static byte[] getNetworkKeyExchangeNonce(byte[] sgtin, byte[] nonce) throws InvalidParameterLengthException {
		ByteArrayUtils.validateParameterLength(sgtin, 12, "SGTIN");
		ByteArrayUtils.validateParameterLength(nonce, 4, "Nonce");
		byte[] result = new byte[13];
		System.arraycopy(sgtin, 3, result, 0, 9);
		System.arraycopy(nonce, 0, result, 9, 4);
		return result;
	}

	/**
	 * Encrypts the network key with a one time key (old key exchange protocol), in counter mode with the nonce of
	 * {@link #getNetworkKeyExchangeNonce}.
	 *
	 * @param sgtin
	 *            the joining device's 12-byte SGTIN
	 * @param nonce
	 *            the joining device's 4-byte nonce
	 * @param oneTimeKey
	 *            the 16-byte one time key
	 * @param networkKey
	 *            the network key
	 * @return the encrypted network key
	 * @throws InvalidParameterLengthException
	 *             if a parameter has a wrong length
	 */
	public static byte[] encryptNetworkKey(byte[] sgtin, byte[] nonce, byte[] oneTimeKey, byte[] networkKey)
			throws InvalidParameterLengthException {
		return encryptOrDecrypt(oneTimeKey, networkKey, getNetworkKeyExchangeNonce(sgtin, nonce));
	}

	/**
	 * XORs data with the AES encryption of a 16-byte block (the same operation both ways).
	 *
	 * @param nonce
	 *            the 16-byte block to encrypt
	 * @param key
	 *            the 16-byte key
	 * @param data
	 *            the data, at most 16 bytes
	 * @return the result, as long as the data
	 * @throws InvalidParameterLengthException
	 *             if a parameter has a wrong length
	 */
	public static byte[] xorDataWithEncryptedData(byte[] nonce, byte[] key, byte[] data)
			throws InvalidParameterLengthException {
		Cipher aes = getCipher(key);
		ByteArrayUtils.validateParameterLength(nonce, BLOCK_LENGTH, "Nonce");
		if (data == null || data.length > BLOCK_LENGTH)
			throw new InvalidParameterLengthException("Data must have at most 16 bytes");
		byte[] keyStream = encryptBlock(aes, nonce);
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			result[i] = (byte) (data[i] ^ keyStream[i]);
		return result;
	}

	private static void validateNonce(byte[] nonce) throws InvalidParameterLengthException {
		if (nonce == null || nonce.length < 7 || nonce.length > 13)
			throw new InvalidParameterLengthException("Nonce must have 7 to 13 bytes");
	}

	private static byte[] counterBlock(byte[] nonce, int counter) {
		byte[] block = new byte[BLOCK_LENGTH];
		block[0] = (byte) (BLOCK_LENGTH - 2 - nonce.length);
		System.arraycopy(nonce, 0, block, 1, nonce.length);
		for (int i = BLOCK_LENGTH - 1; i > nonce.length; i--, counter >>>= 8)
			block[i] = (byte) counter;
		return block;
	}

	private static Cipher getCipher(byte[] key) throws InvalidParameterLengthException {
		ByteArrayUtils.validateParameterLength(key, KEY_LENGTH, "Key");
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return aes;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES is not available", e);
		}
	}

	private static byte[] encryptBlock(Cipher aes, byte[] block) {
		try {
			return aes.doFinal(block);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES failed", e);
		}
	}
}
