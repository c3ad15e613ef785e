package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.FrameDataReader;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * An entry of a {@link RouteResponseFrame}: a device (IP destination), the next
 * hop towards it, and its distance. On the radio 11 bytes: [IP destination,
 * 4-byte link partner address][next hop, 4-byte link partner address][flags: bit
 * 0 operation mode valid][operation mode][distance].
 */
public class RouteResponse {

	/** The number of bytes on the radio. */
	public static final int PAYLOAD_LENGTH = 2 * LinkPartnerAddress.LENGTH + 3;

	private LinkPartnerAddress ipDestinationAddress = LinkPartnerAddress.getDeviceConfigurationLinkPartner();
	private LinkPartnerAddress nextHopAddress = LinkPartnerAddress.getDeviceConfigurationLinkPartner();
	private byte operationMode;
	private boolean operationModeValid;
	private byte distance;

	/**
	 * @return the device the route leads to
	 */
	public LinkPartnerAddress getIpDestinationAddress() {
		return ipDestinationAddress;
	}

	/**
	 * @param ipDestinationAddress
	 *            the device the route leads to
	 */
	public void setIpDestinationAddress(LinkPartnerAddress ipDestinationAddress) {
		this.ipDestinationAddress = ipDestinationAddress;
	}

	/**
	 * @return the next hop towards the device (000000: direct)
	 */
	public LinkPartnerAddress getNextHopAddress() {
		return nextHopAddress;
	}

	/**
	 * @param nextHopAddress
	 *            the next hop towards the device (000000: direct)
	 */
	public void setNextHopAddress(LinkPartnerAddress nextHopAddress) {
		this.nextHopAddress = nextHopAddress;
	}

	/**
	 * @return the operation mode of the device
	 */
	public byte getOperationMode() {
		return operationMode;
	}

	/**
	 * @param operationMode
	 *            the operation mode of the device
	 */
	public void setOperationMode(byte operationMode) {
		this.operationMode = operationMode;
	}

	/**
	 * @return true if the operation mode is given
	 */
	public boolean isOperationModeValid() {
		return operationModeValid;
	}

	/**
	 * @param operationModeValid
	 *            true if the operation mode is given
	 */
	public void setOperationModeValid(boolean operationModeValid) {
		this.operationModeValid = operationModeValid;
	}

	/**
	 * @return the distance (hops) to the device
	 */
	public byte getDistance() {
		return distance;
	}

	/**
	 * @param distance
	 *            the distance (hops) to the device
	 */
	public void setDistance(byte distance) {
		this.distance = distance;
	}

	/**
	 * @return the number of bytes on the radio
	 */
	public int getPayloadLength() {
		return PAYLOAD_LENGTH;
	}

	/**
	 * @return the bytes on the radio
	 */
	public byte[] toBytes() {
		byte[] bytes = new byte[PAYLOAD_LENGTH];
		System.arraycopy(ipDestinationAddress.toBytes(), 0, bytes, 0, LinkPartnerAddress.LENGTH);
		System.arraycopy(nextHopAddress.toBytes(), 0, bytes, LinkPartnerAddress.LENGTH, LinkPartnerAddress.LENGTH);
		bytes[2 * LinkPartnerAddress.LENGTH] = (byte) (operationModeValid ? 0x01 : 0x00);
		bytes[2 * LinkPartnerAddress.LENGTH + 1] = operationMode;
		bytes[2 * LinkPartnerAddress.LENGTH + 2] = distance;
		return bytes;
	}

	/**
	 * @param reader
	 *            the reader, at the entry
	 * @return the entry read
	 * @throws InvalidParameterLengthException
	 *             if there are fewer than 11 bytes
	 * @throws InvalidEnumValueException
	 *             if an address type is unknown
	 */
	public static RouteResponse read(FrameDataReader reader)
			throws InvalidParameterLengthException, InvalidEnumValueException {
		RouteResponse response = new RouteResponse();
		response.readFields(reader);
		return response;
	}

	/**
	 * Reads the fields of an entry.
	 *
	 * @param reader
	 *            the reader, at the entry
	 * @throws InvalidParameterLengthException
	 *             if there are fewer than 11 bytes
	 * @throws InvalidEnumValueException
	 *             if an address type is unknown
	 */
	protected void readFields(FrameDataReader reader) throws InvalidParameterLengthException, InvalidEnumValueException {
		ipDestinationAddress = LinkPartnerAddress.read(reader);
		nextHopAddress = LinkPartnerAddress.read(reader);
		operationModeValid = (reader.readByte() & 0x01) != 0;
		operationMode = reader.readByte();
		distance = reader.readByte();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + ipDestinationAddress + " via " + nextHopAddress + ", distance=" + distance
				+ (operationModeValid ? ", operationMode=" + (operationMode & 0xFF) : "") + "]";
	}
}
