package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.FrameDataReader;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Arrays;

/**
 * The address of a link partner (or of a route's destination and next hop). On
 * the radio 4 bytes: [address type][3-byte address].
 */
public class LinkPartnerAddress {

	/** The number of bytes on the radio. */
	public static final int LENGTH = 1 + MacHeader.ADDRESS_LENGTH;

	private final LinkPartnerAddressType type;
	private byte[] address;

	/**
	 * Creates an address 000000 of the given type.
	 *
	 * @param type
	 *            the address type
	 */
	public LinkPartnerAddress(LinkPartnerAddressType type) {
		this.type = type;
		this.address = new byte[MacHeader.ADDRESS_LENGTH];
	}

	/**
	 * @param type
	 *            the address type
	 * @param address
	 *            the address (3 bytes)
	 * @throws InvalidParameterLengthException
	 *             if the address does not have 3 bytes
	 */
	public LinkPartnerAddress(LinkPartnerAddressType type, byte[] address) throws InvalidParameterLengthException {
		ByteArrayUtils.validateParameterLength(address, MacHeader.ADDRESS_LENGTH, "LinkPartnerAddress");
		this.type = type;
		this.address = address.clone();
	}

	/**
	 * @return the "no link partner" address, used for the device's own parameter
	 *         lists
	 */
	public static LinkPartnerAddress getDeviceConfigurationLinkPartner() {
		return new LinkPartnerAddress(LinkPartnerAddressType.NO_LINK_PARTNER);
	}

	/**
	 * @return the address type
	 */
	public LinkPartnerAddressType getType() {
		return type;
	}

	/**
	 * @return the address (3 bytes)
	 */
	public byte[] getAddress() {
		return address.clone();
	}

	/**
	 * @param address
	 *            the address (3 bytes)
	 * @throws IllegalArgumentException
	 *             if the address does not have 3 bytes
	 */
	public void setAddress(byte[] address) {
		if (address == null || address.length != MacHeader.ADDRESS_LENGTH) {
			throw new IllegalArgumentException("A link partner address has 3 bytes: "
					+ ByteArrayUtils.getHexString(address));
		}
		this.address = address.clone();
	}

	/**
	 * @return the 4 bytes on the radio
	 */
	public byte[] toBytes() {
		byte[] bytes = new byte[LENGTH];
		bytes[0] = type.getValue();
		System.arraycopy(address, 0, bytes, 1, MacHeader.ADDRESS_LENGTH);
		return bytes;
	}

	/**
	 * @param reader
	 *            the reader, at the address
	 * @return the address read
	 * @throws InvalidParameterLengthException
	 *             if there are fewer than 4 bytes
	 * @throws InvalidEnumValueException
	 *             if the address type is unknown
	 */
	public static LinkPartnerAddress read(FrameDataReader reader)
			throws InvalidParameterLengthException, InvalidEnumValueException {
		LinkPartnerAddressType type = LinkPartnerAddressType.getByValue(reader.readByte());
		return new LinkPartnerAddress(type, reader.readBytes(MacHeader.ADDRESS_LENGTH));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LinkPartnerAddress)) {
			return false;
		}
		LinkPartnerAddress other = (LinkPartnerAddress) obj;
		return type == other.type && Arrays.equals(address, other.address);
	}

	@Override
	public int hashCode() {
		return type.hashCode() * 31 + Arrays.hashCode(address);
	}

	@Override
	public String toString() {
		return type + ":" + ByteArrayUtils.getHexString(address);
	}
}
