package de.eq3.cbcs.lib.lanrouting.util;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The routing key of a key base: AES-128-ECB under the network key of key base (3) | 13 zero bytes, the same key
 * the radio module answers to GET_ROUTING_KEY. Until it is known (negotiated with the module) it is null.
 */
public class RoutingKey {

	private final byte[] keyBase;
	private volatile byte[] routingKey;

	/**
	 * @param keyBase
	 *            the 3-byte key base; the key itself is not known yet
	 */
	public RoutingKey(byte[] keyBase) {
		this.keyBase = keyBase;
	}

	/**
	 * @param networkKey
	 *            the 16-byte network key
	 * @param keyBase
	 *            the 3-byte key base
	 * @return the routing key of the key base
	 * @throws InvalidParameterLengthException
	 *             if a key has the wrong length
	 */
	public static RoutingKey generateRoutingKey(byte[] networkKey, byte[] keyBase) throws InvalidParameterLengthException {
		ByteArrayUtils.validateParameterLength(networkKey, 16, "Network key");
		ByteArrayUtils.validateParameterLength(keyBase, 3, "Key base");
		RoutingKey key = new RoutingKey(keyBase.clone());
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(networkKey, "AES"));
			key.setRoutingKey(aes.doFinal(Arrays.copyOf(keyBase, 16)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES is not available", e);
		}
		return key;
	}

	/**
	 * @return the 3-byte key base
	 */
	public byte[] getKeyBase() {
		return keyBase;
	}

	/**
	 * @return the 16-byte routing key, null until it is known
	 */
	public byte[] getRoutingKey() {
		return routingKey;
	}

	/**
	 * @param routingKey
	 *            the 16-byte routing key
	 */
	public void setRoutingKey(byte[] routingKey) {
		this.routingKey = routingKey;
	}

	@Override
	public String toString() {
		return "RoutingKey [keyBase=" + ByteArrayUtils.getHexString(keyBase) + ", known=" + (routingKey != null) + "]";
	}
}
