/*
 * Checks CbcMacAes round trip and integrity. Applying encryptOrDecrypt twice with the same key and
 * nonce gives back the plaintext, so the same call both encrypts and decrypts. The MIC is computed
 * over the plaintext. A flipped bit in the ciphertext changes the decrypted text and therefore the
 * MIC.
 */
package de.eq3.cbcs.util.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/**
 * The AES counter mode and CBC-MAC of the network key exchange.
 */
public class CbcMacAesTest {

	private static final byte[] KEY = ByteArrayUtils.getBytes("A53C710E9B42D8165FE3278AC46930BD");
	private static final byte[] SGTIN = ByteArrayUtils.getBytes("3014F711A0000000000ABC12");

	@Test
	public void decryptsWhatItEncryptedAndAChangedByteFailsTheMic() throws Exception {
		// The nonce is built from the SGTIN and four further bytes, 1 to 4; both ends use the same
		// nonce.
		byte[] nonce = CbcMacAes.getNetworkKeyExchangeNonce(SGTIN, new byte[] { 1, 2, 3, 4 });
		byte[] networkKey = ByteArrayUtils.getBytes("0102030401020304010203040102030405");
		byte[] mic = CbcMacAes.calculateMIC(KEY, networkKey, nonce);
		byte[] encrypted = CbcMacAes.encryptOrDecrypt(KEY, networkKey, nonce);
		assertFalse(Arrays.equals(networkKey, encrypted));
		byte[] decrypted = CbcMacAes.encryptOrDecrypt(KEY, encrypted, nonce);
		assertArrayEquals(networkKey, decrypted);
		assertArrayEquals(mic, CbcMacAes.calculateMIC(KEY, decrypted, nonce));

		// Index 16 lies past the first 16-byte AES block, so the flipped bit falls in a later
		// block of the ciphertext.
		encrypted[16] ^= 0x01;
		assertFalse(Arrays.equals(mic, CbcMacAes.calculateMIC(KEY, CbcMacAes.encryptOrDecrypt(KEY, encrypted, nonce), nonce)));
	}
}
