package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.FrameDataReader;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The MAC header of a HmIP frame: the 3-byte radio addresses of sender and
 * receiver, and the content type of the payload. A routed frame also carries
 * the IP (end-to-end) addresses. The byte layout is documented at
 * {@link de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory}. Local hop limit,
 * MAC QoS and HmIP version are not in that layout (the radio module fills them
 * in on the air); only the LAN routing header carries them.
 */
public class MacHeader {

	/** The length of a radio address. */
	public static final int ADDRESS_LENGTH = 3;

	/** The multicast address of all routers (first byte 0xE0 or above: multicast). */
	public static final byte[] MULTICAST_ADDRESS_ALL_ROUTERS = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFE };

	/** The capacity of the buffer of {@link #getRawHeaderData()}. */
	public static final int FRAME_BUFFER_SIZE = 1024;

	private byte[] source;
	private byte[] destination;
	private FrameContentType frameContentType;
	private byte localHopLimit;
	private boolean macQoSLow;
	private byte homeMaticIPVersion;
	private byte[] ipSource;
	private byte[] ipDestination;
	private IPAddressExtensionControl ipAddressExtensionControl = IPAddressExtensionControl.NONE;
	private MacSecurityControl macSecurityControl = MacSecurityControl.MAC_SECURITY_DISABLED;

	/**
	 * Creates an empty header, to be filled by {@link #parseBytes(byte[])}.
	 */
	public MacHeader() {
		this(null, null, FrameContentType.HM_IP_APPLICATION);
	}

	/**
	 * Copies a header.
	 *
	 * @param header
	 *            the header to copy
	 */
	protected MacHeader(MacHeader header) {
		this(header.source, header.destination, header.frameContentType);
		ipSource = header.ipSource;
		ipDestination = header.ipDestination;
		ipAddressExtensionControl = header.ipAddressExtensionControl;
		macSecurityControl = header.macSecurityControl;
		localHopLimit = header.localHopLimit;
		macQoSLow = header.macQoSLow;
		homeMaticIPVersion = header.homeMaticIPVersion;
	}

	/**
	 * @param source
	 *            the radio address of the sender (3 bytes)
	 * @param destination
	 *            the radio address of the receiver (3 bytes)
	 * @param frameContentType
	 *            what the payload carries
	 */
	public MacHeader(byte[] source, byte[] destination, FrameContentType frameContentType) {
		this.source = source == null ? null : source.clone();
		this.destination = destination == null ? null : destination.clone();
		this.frameContentType = frameContentType;
	}

	/**
	 * @return the radio address of the sender (3 bytes)
	 */
	public byte[] getSource() {
		return source == null ? null : source.clone();
	}

	/**
	 * @return the radio address of the receiver (3 bytes)
	 */
	public byte[] getDestination() {
		return destination == null ? null : destination.clone();
	}

	/**
	 * @param destination
	 *            the radio address of the receiver (3 bytes); for a routed frame
	 *            the router
	 */
	public void setDestination(byte[] destination) {
		this.destination = destination == null ? null : destination.clone();
	}

	/**
	 * @return what the payload carries
	 */
	public FrameContentType getFrameContentType() {
		return frameContentType;
	}

	/**
	 * @return the original sender (3 bytes): the IP source of a routed frame, else
	 *         the source
	 */
	public byte[] getIpSource() {
		return ipSource == null ? getSource() : ipSource.clone();
	}

	/**
	 * @param ipSource
	 *            the original sender of a routed frame (3 bytes)
	 */
	public void setIPSource(byte[] ipSource) {
		this.ipSource = ipSource == null ? null : ipSource.clone();
	}

	/**
	 * @return the final receiver (3 bytes): the IP destination of a routed frame,
	 *         else the destination
	 */
	public byte[] getIpDestination() {
		return ipDestination == null ? getDestination() : ipDestination.clone();
	}

	/**
	 * @param ipDestination
	 *            the final receiver of a routed frame (3 bytes)
	 */
	public void setIPDestination(byte[] ipDestination) {
		this.ipDestination = ipDestination == null ? null : ipDestination.clone();
	}

	/**
	 * @return whether the frame is routed and carries IP addresses
	 */
	public IPAddressExtensionControl getIpAddressExtensionControl() {
		return ipAddressExtensionControl;
	}

	/**
	 * @param ipAddressExtensionControl
	 *            whether the frame is routed and carries IP addresses
	 */
	public void setIpAddressExtensionControl(IPAddressExtensionControl ipAddressExtensionControl) {
		this.ipAddressExtensionControl = ipAddressExtensionControl == null ? IPAddressExtensionControl.NONE
				: ipAddressExtensionControl;
	}

	/**
	 * @return whether the frame asks for MAC security
	 */
	public MacSecurityControl getMacSecurityControl() {
		return macSecurityControl;
	}

	/**
	 * @param macSecurityControl
	 *            whether the frame asks for MAC security
	 */
	public void setMacSecurityControl(MacSecurityControl macSecurityControl) {
		this.macSecurityControl = macSecurityControl == null ? MacSecurityControl.MAC_SECURITY_DISABLED
				: macSecurityControl;
	}

	/**
	 * Reads the header from the start of an encoded frame.
	 *
	 * @param frame
	 *            the encoded frame
	 * @return the index behind the header
	 * @throws InvalidParameterLengthException
	 *             if the frame is too short
	 * @throws InvalidEnumValueException
	 *             if a value of the control byte is unknown
	 */
	public int parseBytes(byte[] frame) throws InvalidParameterLengthException, InvalidEnumValueException {
		FrameDataReader reader = new FrameDataReader(frame);
		byte control = reader.readByte();
		frameContentType = FrameContentType.getByValue((byte) (control & 0x0F));
		ipAddressExtensionControl = IPAddressExtensionControl.getByValue((byte) ((control >> 4) & 0x03));
		macSecurityControl = MacSecurityControl.getByValue((byte) ((control >> 6) & 0x01));
		source = reader.readBytes(ADDRESS_LENGTH);
		destination = reader.readBytes(ADDRESS_LENGTH);
		ipSource = null;
		ipDestination = null;
		if (ipAddressExtensionControl != IPAddressExtensionControl.NONE) {
			ipSource = reader.readBytes(ADDRESS_LENGTH);
			ipDestination = reader.readBytes(ADDRESS_LENGTH);
		}
		return frame.length - reader.remaining();
	}

	/**
	 * @return a new buffer ({@link #FRAME_BUFFER_SIZE} bytes) holding the
	 *         encoded header, positioned behind it
	 */
	public ByteBuffer getRawHeaderData() {
		return ByteBuffer.allocate(FRAME_BUFFER_SIZE).put(toBytes());
	}

	/**
	 * @return the local hop limit
	 */
	public byte getLocalHopLimit() {
		return localHopLimit;
	}

	/**
	 * @param localHopLimit
	 *            the local hop limit
	 */
	public void setLocalHopLimit(byte localHopLimit) {
		this.localHopLimit = localHopLimit;
	}

	/**
	 * @return true for low MAC quality of service
	 */
	public boolean isMacQoSLow() {
		return macQoSLow;
	}

	/**
	 * @param macQoSLow
	 *            true for low MAC quality of service
	 */
	public void setMacQoSLow(boolean macQoSLow) {
		this.macQoSLow = macQoSLow;
	}

	/**
	 * @return the HmIP protocol version (0 to 15)
	 */
	public byte getHomeMaticIPVersion() {
		return homeMaticIPVersion;
	}

	/**
	 * @param homeMaticIPVersion
	 *            the HmIP protocol version (0 to 15)
	 */
	public void setHomeMaticIPVersion(byte homeMaticIPVersion) {
		this.homeMaticIPVersion = homeMaticIPVersion;
	}

	/**
	 * Encodes the header: the MAC control byte (bits 0-3 content type, bits 4-5
	 * IP address extension control, bit 6 MAC security), source, destination and,
	 * for a routed frame, IP source and IP destination. Subclasses append their
	 * own fields.
	 *
	 * @return the encoded header
	 * @throws IllegalStateException
	 *             if an address does not have 3 bytes
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write((frameContentType.getValue() & 0x0F) | ((ipAddressExtensionControl.getValue() & 0x03) << 4)
				| ((macSecurityControl.getValue() & 0x01) << 6));
		writeAddress(out, source, "source");
		writeAddress(out, destination, "destination");
		if (ipAddressExtensionControl != IPAddressExtensionControl.NONE) {
			writeAddress(out, getIpSource(), "IP source");
			writeAddress(out, getIpDestination(), "IP destination");
		}
		return out.toByteArray();
	}

	private static void writeAddress(ByteArrayOutputStream out, byte[] address, String name) {
		if (address == null || address.length != ADDRESS_LENGTH) {
			throw new IllegalStateException("The " + name + " address must have 3 bytes: " + hex(address));
		}
		out.write(address, 0, ADDRESS_LENGTH);
	}

	@Override
	public String toString() {
		return "MacHeader [source=" + hex(source) + ", destination=" + hex(destination) + ", frameContentType="
				+ frameContentType + routingString() + "]";
	}

	/**
	 * @return the IP addresses for toString(), empty if the frame is not routed
	 */
	protected String routingString() {
		if (ipAddressExtensionControl == IPAddressExtensionControl.NONE) {
			return "";
		}
		return ", " + ipAddressExtensionControl + " ipSource=" + hex(getIpSource()) + ", ipDestination="
				+ hex(getIpDestination());
	}

	/**
	 * @param bytes
	 *            bytes, may be null
	 * @return the bytes as upper-case hex string, "null" for null
	 */
	protected static String hex(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			builder.append(String.format("%02X", b & 0xFF));
		}
		return builder.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		MacHeader other = (MacHeader) obj;
		return Arrays.equals(source, other.source) && Arrays.equals(destination, other.destination)
				&& frameContentType == other.frameContentType;
	}

	@Override
	public int hashCode() {
		return (Arrays.hashCode(source) * 31 + Arrays.hashCode(destination)) * 31
				+ (frameContentType == null ? 0 : frameContentType.hashCode());
	}
}
