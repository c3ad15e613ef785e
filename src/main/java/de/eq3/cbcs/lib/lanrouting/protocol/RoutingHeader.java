package de.eq3.cbcs.lib.lanrouting.protocol;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The header of a LAN routing frame (one UDP datagram between a master access point and its LAN routers, port 43438;
 * this project's own layout, numbers big endian). The clear part (24 bytes):
 *
 * <pre>
 * 0-2    source: radio address of the sending access point (master or router)
 * 3      frame content type ({@link RouterFrameContentType})
 * 4      bit 0 router security control ({@link RouterSecurityControl}), bits 4-7 key base state (1: key base valid)
 * 5-7    key base: the routing key is AES-128-ECB under the network key of key base | 13 zero bytes
 * 8-15   router security number: the sender's counter, increasing with every frame
 * 16-23  MIC: the 8-byte CBC-MAC of the plain encrypted part (zeros without security)
 * 24-    the encrypted part
 * </pre>
 *
 * The encrypted part, in the clear: the IP address control part, then the HmIP payload (the bytes that follow the
 * MAC header of the HmIP frame, or the payload of a backbone control / router configuration frame):
 *
 * <pre>
 * 0      bits 0-1 IP address extension control, bit 2 MAC QoS low, bit 3 IP addresses present, bits 4-7 HmIP version
 * 1      local hop limit
 * (2-4   IP source: the original sender of the HmIP frame)     only if bit 3 of byte 0 is set
 * (5-7   IP destination: the final receiver)                  only if bit 3 of byte 0 is set
 * </pre>
 *
 * Frames of routers always carry the IP address control part; the backbone control frames of the master do not
 * (their encrypted part is the bare payload). With security the encrypted part is AES-CTR under the routing key and
 * the MIC the CBC-MAC (de.eq3.cbcs.util.core.CbcMacAes), both with the 13-byte nonce key base bytes 1-2 | source |
 * router security number.
 */
public class RoutingHeader {

	/** The length of the clear part. */
	public static final int LENGTH = 24;

	private static final int BUFFER_SIZE = 2048;

	private byte[] source = new byte[3];
	private RouterFrameContentType frameContentType = RouterFrameContentType.HM_IP_APPLICATION;
	private RouterSecurityControl routerSecurityControl = RouterSecurityControl.MAC_SECURITY_DISABLED;
	private byte keyBaseState;
	private byte[] keyBase = new byte[3];
	private byte[] routerSecurityNumber = new byte[8];
	private byte[] macIntegrityCode = new byte[8];
	private IPAddressExtensionControl ipAddressExtensionControl = IPAddressExtensionControl.NONE;
	private byte localHopLimit;
	private boolean macQoSLow;
	private byte homeMaticIPVersion;
	private byte[] ipSource;
	private byte[] ipDestination;

	/**
	 * Reads the clear part.
	 *
	 * @param frame
	 *            the datagram
	 * @return the index of the encrypted part
	 * @throws InvalidParameterLengthException
	 *             if the datagram is shorter than the clear part
	 * @throws InvalidEnumValueException
	 *             if content type or security control are unknown
	 */
	public int parseBytes(byte[] frame) throws InvalidParameterLengthException, InvalidEnumValueException {
		if (frame == null || frame.length < LENGTH) {
			throw new InvalidParameterLengthException("A routing frame has at least " + LENGTH + " bytes");
		}
		source = Arrays.copyOfRange(frame, 0, 3);
		frameContentType = RouterFrameContentType.getByValue(frame[3]);
		routerSecurityControl = RouterSecurityControl.getByValue((byte) (frame[4] & 0x01));
		keyBaseState = (byte) ((frame[4] >> 4) & 0x0F);
		keyBase = Arrays.copyOfRange(frame, 5, 8);
		routerSecurityNumber = Arrays.copyOfRange(frame, 8, 16);
		macIntegrityCode = Arrays.copyOfRange(frame, 16, LENGTH);
		return LENGTH;
	}

	/**
	 * Reads the IP address control part at the start of the decrypted part.
	 *
	 * @param data
	 *            the decrypted part
	 * @return the index of the payload
	 * @throws InvalidParameterLengthException
	 *             if the data is too short
	 * @throws InvalidEnumValueException
	 *             if the IP address extension control is unknown
	 */
	public int parseIPAddressControlBytes(byte[] data) throws InvalidParameterLengthException, InvalidEnumValueException {
		if (data == null || data.length < 2) {
			throw new InvalidParameterLengthException("The IP address control part has at least 2 bytes");
		}
		ipAddressExtensionControl = IPAddressExtensionControl.getByValue((byte) (data[0] & 0x03));
		macQoSLow = (data[0] & 0x04) != 0;
		homeMaticIPVersion = (byte) ((data[0] >> 4) & 0x0F);
		localHopLimit = data[1];
		if ((data[0] & 0x08) == 0) {
			ipSource = null;
			ipDestination = null;
			return 2;
		}
		if (data.length < 8) {
			throw new InvalidParameterLengthException("The IP addresses are missing");
		}
		ipSource = Arrays.copyOfRange(data, 2, 5);
		ipDestination = Arrays.copyOfRange(data, 5, 8);
		return 8;
	}

	/**
	 * Writes the IP address control part (the inverse of {@link #parseIPAddressControlBytes}).
	 *
	 * @param target
	 *            the buffer to write to
	 * @return the buffer
	 * @throws InvalidParameterLengthException
	 *             if an IP address has not 3 bytes
	 */
	public ByteBuffer getEncryptedHeaderData(ByteBuffer target) throws InvalidParameterLengthException {
		boolean addresses = ipSource != null || ipDestination != null;
		target.put((byte) ((ipAddressExtensionControl.getValue() & 0x03) | (macQoSLow ? 0x04 : 0) | (addresses ? 0x08 : 0)
				| ((homeMaticIPVersion & 0x0F) << 4)));
		target.put(localHopLimit);
		if (addresses) {
			target.put(checked(ipSource, 3, "IP source")).put(checked(ipDestination, 3, "IP destination"));
		}
		return target;
	}

	/**
	 * @return a new buffer with the clear part, positioned behind it, with room for the encrypted part
	 * @throws InvalidParameterLengthException
	 *             if a field has the wrong length
	 */
	public ByteBuffer getUnencryptedHeaderData() throws InvalidParameterLengthException {
		ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
		buffer.put(checked(source, 3, "Source")).put(frameContentType.getValue())
				.put((byte) (routerSecurityControl.getValue() | (keyBaseState << 4))).put(checked(keyBase, 3, "Key base"))
				.put(checked(routerSecurityNumber, 8, "Router security number"))
				.put(checked(macIntegrityCode, 8, "MIC"));
		return buffer;
	}

	/**
	 * @return the same as {@link #getUnencryptedHeaderData()}
	 * @throws InvalidParameterLengthException
	 *             if a field has the wrong length
	 */
	public ByteBuffer getRawHeaderData() throws InvalidParameterLengthException {
		return getUnencryptedHeaderData();
	}

	private static byte[] checked(byte[] data, int length, String name) throws InvalidParameterLengthException {
		ByteArrayUtils.validateParameterLength(data, length, name);
		return data;
	}

	public byte[] getSource() {
		return source;
	}

	public void setSource(byte[] source) {
		this.source = source;
	}

	public RouterFrameContentType getFrameContentType() {
		return frameContentType;
	}

	public void setFrameContentType(RouterFrameContentType frameContentType) {
		this.frameContentType = frameContentType;
	}

	public RouterSecurityControl getRouterSecurityControl() {
		return routerSecurityControl;
	}

	public void setRouterSecurityControl(RouterSecurityControl routerSecurityControl) {
		this.routerSecurityControl = routerSecurityControl;
	}

	public byte getKeyBaseState() {
		return keyBaseState;
	}

	public void setKeyBaseState(byte keyBaseState) {
		this.keyBaseState = keyBaseState;
	}

	public byte[] getKeyBase() {
		return keyBase;
	}

	public void setKeyBase(byte[] keyBase) {
		this.keyBase = keyBase;
	}

	public byte[] getRouterSecurityNumber() {
		return routerSecurityNumber;
	}

	public void setRouterSecurityNumber(byte[] routerSecurityNumber) {
		this.routerSecurityNumber = routerSecurityNumber;
	}

	public byte[] getMacIntegrityCode() {
		return macIntegrityCode;
	}

	public void setMacIntegrityCode(byte[] macIntegrityCode) {
		this.macIntegrityCode = macIntegrityCode;
	}

	public IPAddressExtensionControl getIpAddressExtensionControl() {
		return ipAddressExtensionControl;
	}

	public void setIpAddressExtensionControl(IPAddressExtensionControl ipAddressExtensionControl) {
		this.ipAddressExtensionControl = ipAddressExtensionControl == null ? IPAddressExtensionControl.NONE
				: ipAddressExtensionControl;
	}

	public byte getLocalHopLimit() {
		return localHopLimit;
	}

	public void setLocalHopLimit(byte localHopLimit) {
		this.localHopLimit = localHopLimit;
	}

	public boolean isMacQoSLow() {
		return macQoSLow;
	}

	public void setMacQoSLow(boolean macQoSLow) {
		this.macQoSLow = macQoSLow;
	}

	public byte getHomeMaticIPVersion() {
		return homeMaticIPVersion;
	}

	public void setHomeMaticIPVersion(byte homeMaticIPVersion) {
		this.homeMaticIPVersion = homeMaticIPVersion;
	}

	/**
	 * @return the final receiver of the HmIP frame, null if the frame carries no IP addresses
	 */
	public byte[] getIpDestination() {
		return ipDestination;
	}

	public void setIpDestination(byte[] ipDestination) {
		this.ipDestination = ipDestination;
	}

	/**
	 * @return the original sender of the HmIP frame, null if the frame carries no IP addresses
	 */
	public byte[] getIpSource() {
		return ipSource;
	}

	public void setIpSource(byte[] ipSource) {
		this.ipSource = ipSource;
	}

	@Override
	public String toString() {
		return "RoutingHeader [source=" + ByteArrayUtils.getHexString(source) + ", " + frameContentType + ", "
				+ routerSecurityControl + ", keyBase=" + ByteArrayUtils.getHexString(keyBase) + ", number="
				+ ByteArrayUtils.getHexString(routerSecurityNumber) + (ipSource == null ? "" : ", " + ipAddressExtensionControl
						+ " ipSource=" + ByteArrayUtils.getHexString(ipSource) + ", ipDestination="
						+ ByteArrayUtils.getHexString(ipDestination)) + "]";
	}
}
