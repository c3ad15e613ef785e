package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.FrameDataReader;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * The request of a device to join the network, sent from its temporary address.
 * Payload (34 bytes): [SGTIN 12][nonce 4][one time key 8][MIC 4][manufacturer
 * device type 2][manufacturer firmware version 3][operation mode 1].
 */
public class DeviceInclusionRequestFrame implements IHomeMaticIPFrame {

	/** The length of the SGTIN. */
	public static final int SGTIN_LENGTH = 12;
	/** The length of the nonce. */
	public static final int NONCE_LENGTH = 4;
	/** The length of the joining device's one time key. */
	public static final int OTK_LENGTH = 8;
	/** The length of the MIC. */
	public static final int MIC_LENGTH = 4;

	private final NetworkManagementHeader header;
	private final byte[] sgtin;
	private final byte[] nonce;
	private final byte[] joiningDeviceOTK;
	private final byte[] micJD;
	private final int manufacturerDeviceType;
	private final int manufacturerFirmwareVersion;
	private final byte operationMode;

	/**
	 * @param header
	 *            the header; the source is the device's temporary address (or a
	 *            router, with the device as IP source)
	 * @param sgtin
	 *            the SGTIN of the device (12 bytes)
	 * @param nonce
	 *            the device's nonce (4 bytes)
	 * @param joiningDeviceOTK
	 *            the device's one time key (8 bytes)
	 * @param micJD
	 *            the device's MIC (4 bytes)
	 * @param manufacturerDeviceType
	 *            the device type (0 to 0xFFFF)
	 * @param manufacturerFirmwareVersion
	 *            the firmware version, 0xMMmmpp (0 to 0xFFFFFF)
	 * @param operationMode
	 *            the operation mode (a {@link ListenerMode} value)
	 * @throws InvalidParameterLengthException
	 *             if a byte field has the wrong length
	 */
	public DeviceInclusionRequestFrame(NetworkManagementHeader header, byte[] sgtin, byte[] nonce,
			byte[] joiningDeviceOTK, byte[] micJD, int manufacturerDeviceType, int manufacturerFirmwareVersion,
			byte operationMode) throws InvalidParameterLengthException {
		ByteArrayUtils.validateParameterLength(sgtin, SGTIN_LENGTH, "SGTIN");
		ByteArrayUtils.validateParameterLength(nonce, NONCE_LENGTH, "Nonce");
		ByteArrayUtils.validateParameterLength(joiningDeviceOTK, OTK_LENGTH, "JoiningDeviceOTK");
		ByteArrayUtils.validateParameterLength(micJD, MIC_LENGTH, "MicJD");
		this.header = header;
		this.sgtin = sgtin.clone();
		this.nonce = nonce.clone();
		this.joiningDeviceOTK = joiningDeviceOTK.clone();
		this.micJD = micJD.clone();
		this.manufacturerDeviceType = manufacturerDeviceType & 0xFFFF;
		this.manufacturerFirmwareVersion = manufacturerFirmwareVersion & 0xFFFFFF;
		this.operationMode = operationMode;
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_REQUEST;
	}

	@Override
	public NetworkManagementHeader getHeader() {
		return header;
	}

	/**
	 * @return the SGTIN of the device (12 bytes)
	 */
	public byte[] getSGTIN() {
		return sgtin.clone();
	}

	/**
	 * @return the device's nonce (4 bytes)
	 */
	public byte[] getNonce() {
		return nonce.clone();
	}

	/**
	 * @return the device's one time key (8 bytes)
	 */
	public byte[] getJoiningDeviceOTK() {
		return joiningDeviceOTK.clone();
	}

	/**
	 * @return the device's MIC (4 bytes)
	 */
	public byte[] getMicJD() {
		return micJD.clone();
	}

	/**
	 * @return the device type
	 */
	public int getManufacturerDeviceType() {
		return manufacturerDeviceType;
	}

	/**
	 * @return the firmware version, 0xMMmmpp
	 */
	public int getManufacturerFirmwareVersion() {
		return manufacturerFirmwareVersion;
	}

	/**
	 * @return the operation mode byte
	 */
	public byte getOperationMode() {
		return operationMode;
	}

	/**
	 * @return the listener mode of the operation mode; PERMANENT_LISTENER if the
	 *         operation mode is unknown
	 */
	public ListenerMode getListenerMode() {
		try {
			return ListenerMode.getByValue(operationMode);
		} catch (InvalidEnumValueException e) {
			return ListenerMode.PERMANENT_LISTENER;
		}
	}

	@Override
	public byte[] getPayload() {
		byte[] payload = new byte[SGTIN_LENGTH + NONCE_LENGTH + OTK_LENGTH + MIC_LENGTH + 6];
		int index = 0;
		for (byte[] field : new byte[][] { sgtin, nonce, joiningDeviceOTK, micJD,
				ByteArrayUtils.getBytes(manufacturerDeviceType, 2),
				ByteArrayUtils.getBytes(manufacturerFirmwareVersion, 3), new byte[] { operationMode } }) {
			System.arraycopy(field, 0, payload, index, field.length);
			index += field.length;
		}
		return payload;
	}

	/**
	 * @param header
	 *            the parsed header
	 * @param payload
	 *            the payload
	 * @return the frame
	 * @throws InvalidParameterLengthException
	 *             if the payload is too short
	 */
	public static DeviceInclusionRequestFrame parse(NetworkManagementHeader header, byte[] payload)
			throws InvalidParameterLengthException {
		FrameDataReader reader = new FrameDataReader(payload);
		return new DeviceInclusionRequestFrame(header, reader.readBytes(SGTIN_LENGTH), reader.readBytes(NONCE_LENGTH),
				reader.readBytes(OTK_LENGTH), reader.readBytes(MIC_LENGTH), reader.readInt(2), reader.readInt(3),
				reader.readByte());
	}

	@Override
	public String toString() {
		return "DeviceInclusionRequestFrame [" + header + ", SGTIN=" + ByteArrayUtils.getHexString(sgtin)
				+ ", deviceType=" + manufacturerDeviceType + ", firmwareVersion="
				+ Integer.toHexString(manufacturerFirmwareVersion) + ", operationMode=" + (operationMode & 0xFF) + "]";
	}
}
