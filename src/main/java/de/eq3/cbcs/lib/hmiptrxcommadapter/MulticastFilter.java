package de.eq3.cbcs.lib.hmiptrxcommadapter;

import de.eq3.cbcs.util.core.ByteArrayUtils;

/**
 * A multicast radio address whose frames the radio module hands out for LAN routing.
 */
public class MulticastFilter {

	private final byte[] address;

	/**
	 * @param address
	 *            the 3-byte multicast address
	 * @throws IllegalArgumentException
	 *             if the address has not 3 bytes
	 */
	public MulticastFilter(byte[] address) {
		if (address == null || address.length != 3) {
			throw new IllegalArgumentException("A multicast address has 3 bytes");
		}
		this.address = address.clone();
	}

	/**
	 * @return the 3-byte multicast address
	 */
	public byte[] getAddress() {
		return address.clone();
	}

	@Override
	public String toString() {
		return "MulticastFilter " + ByteArrayUtils.getHexString(address);
	}
}
