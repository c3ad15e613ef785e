package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.FrameDataReader;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.io.ByteArrayOutputStream;

/**
 * The access point's acceptance of a joining device: its new address and MAC
 * sequence number, and the network key as the key server encrypted it. Sent to
 * the device's temporary address (routed: to the router, with the device as IP
 * destination). Payload: [inclusion key mode][new address 3][new MAC sequence
 * number 4] and then, each as [length][bytes]: key server nonce, one time key
 * MIC, one time key, encrypted network key, network key MIC.
 */
public class DeviceInclusionAcceptFrame implements IHomeMaticIPFrame {

	private final NetworkManagementHeader header;
	private final InclusionKeyMode inclusionKeyMode;
	private final byte[] keyServerNonce;
	private final byte[] oneTimeKeyMic;
	private final byte[] oneTimeKey;
	private final byte[] encryptedNetworkKey;
	private final byte[] newDeviceAddress;
	private final byte[] newMacSequenceNumber;
	private final byte[] networkKeyMic;

	/**
	 * @param source
	 *            the address of the access point (3 bytes)
	 * @param joiningDeviceAddress
	 *            the temporary address of the joining device (3 bytes)
	 * @param inclusionKeyMode
	 *            which device key protects the network key
	 * @param keyServerNonce
	 *            the key server's nonce
	 * @param oneTimeKeyMic
	 *            the MIC of the one time key encryption
	 * @param oneTimeKey
	 *            the key server's one time key
	 * @param encryptedNetworkKey
	 *            the encrypted network key
	 * @param newAddress
	 *            the new address of the device (3 bytes)
	 * @param newMacSequenceNumber
	 *            the new MAC sequence number of the device (4 bytes)
	 * @param networkKeyMic
	 *            the MIC of the network key
	 */
	public DeviceInclusionAcceptFrame(byte[] source, byte[] joiningDeviceAddress, InclusionKeyMode inclusionKeyMode,
			byte[] keyServerNonce, byte[] oneTimeKeyMic, byte[] oneTimeKey, byte[] encryptedNetworkKey,
			byte[] newAddress, byte[] newMacSequenceNumber, byte[] networkKeyMic) {
		this(new NetworkManagementHeader(source, joiningDeviceAddress), inclusionKeyMode, keyServerNonce,
				oneTimeKeyMic, oneTimeKey, encryptedNetworkKey, newAddress, newMacSequenceNumber, networkKeyMic);
	}

	private DeviceInclusionAcceptFrame(NetworkManagementHeader header, InclusionKeyMode inclusionKeyMode,
			byte[] keyServerNonce, byte[] oneTimeKeyMic, byte[] oneTimeKey, byte[] encryptedNetworkKey,
			byte[] newAddress, byte[] newMacSequenceNumber, byte[] networkKeyMic) {
		this.header = header;
		this.inclusionKeyMode = inclusionKeyMode;
		this.keyServerNonce = copy(keyServerNonce);
		this.oneTimeKeyMic = copy(oneTimeKeyMic);
		this.oneTimeKey = copy(oneTimeKey);
		this.encryptedNetworkKey = copy(encryptedNetworkKey);
		this.newDeviceAddress = copy(newAddress);
		this.newMacSequenceNumber = copy(newMacSequenceNumber);
		this.networkKeyMic = copy(networkKeyMic);
	}

	private static byte[] copy(byte[] bytes) {
		return bytes == null ? new byte[0] : bytes.clone();
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_ACCEPT;
	}

	@Override
	public NetworkManagementHeader getHeader() {
		return header;
	}

	/**
	 * @return which device key protects the network key
	 */
	public InclusionKeyMode getInclusionKeyMode() {
		return inclusionKeyMode;
	}

	/**
	 * @return the key server's nonce
	 */
	public byte[] getKeyServerNonce() {
		return keyServerNonce.clone();
	}

	/**
	 * @return the MIC of the one time key encryption
	 */
	public byte[] getOneTimeKeyMic() {
		return oneTimeKeyMic.clone();
	}

	/**
	 * @return the key server's one time key
	 */
	public byte[] getOneTimeKey() {
		return oneTimeKey.clone();
	}

	/**
	 * @return the encrypted network key
	 */
	public byte[] getEncryptedNetworkKey() {
		return encryptedNetworkKey.clone();
	}

	/**
	 * @return the new address of the device (3 bytes)
	 */
	public byte[] getNewDeviceAddress() {
		return newDeviceAddress.clone();
	}

	/**
	 * @return the new MAC sequence number of the device (4 bytes)
	 */
	public byte[] getNewMacSequenceNumber() {
		return newMacSequenceNumber.clone();
	}

	/**
	 * @return the MIC of the network key
	 */
	public byte[] getNetworkKeyMic() {
		return networkKeyMic.clone();
	}

	@Override
	public byte[] getPayload() {
		if (newDeviceAddress.length != 3 || newMacSequenceNumber.length != 4) {
			throw new IllegalStateException("The new address needs 3 bytes, the MAC sequence number 4");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(inclusionKeyMode.getValue());
		out.write(newDeviceAddress, 0, 3);
		out.write(newMacSequenceNumber, 0, 4);
		for (byte[] field : new byte[][] { keyServerNonce, oneTimeKeyMic, oneTimeKey, encryptedNetworkKey,
				networkKeyMic }) {
			if (field.length > 0xFF) {
				throw new IllegalStateException("Field too long: " + field.length + " bytes");
			}
			out.write(field.length);
			out.write(field, 0, field.length);
		}
		return out.toByteArray();
	}

	/**
	 * @param header
	 *            the parsed header
	 * @param payload
	 *            the payload
	 * @return the frame
	 * @throws InvalidParameterLengthException
	 *             if the payload is too short
	 * @throws InvalidEnumValueException
	 *             if the inclusion key mode is unknown
	 */
	public static DeviceInclusionAcceptFrame parse(NetworkManagementHeader header, byte[] payload)
			throws InvalidParameterLengthException, InvalidEnumValueException {
		FrameDataReader reader = new FrameDataReader(payload);
		InclusionKeyMode keyMode = InclusionKeyMode.getByValue(reader.readByte());
		byte[] newAddress = reader.readBytes(3);
		byte[] newMacSequenceNumber = reader.readBytes(4);
		byte[][] fields = new byte[5][];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = reader.readBytes(reader.readByte() & 0xFF);
		}
		return new DeviceInclusionAcceptFrame(header, keyMode, fields[0], fields[1], fields[2], fields[3], newAddress,
				newMacSequenceNumber, fields[4]);
	}

	@Override
	public String toString() {
		return "DeviceInclusionAcceptFrame [" + header + ", " + inclusionKeyMode + ", newAddress="
				+ ByteArrayUtils.getHexString(newDeviceAddress) + ", newMacSequenceNumber="
				+ ByteArrayUtils.getHexString(newMacSequenceNumber) + "]";
	}
}
