package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;

/**
 * Task: accept a joining device with a key known locally (not from the key
 * server); the writer builds and sends the accept frame.
 */
public class SendInclusionAcceptWithLocalKey extends AbstractCommand {

	private static final long TIMEOUT = 20 * 1000L;

	private final DeviceInclusionRequestFrame inclusionRequest;
	private final byte[] newDeviceAddress;
	private final byte[] joiningDeviceLocalKey;
	private final int sequenceNumber;

	/**
	 * @param inclusionRequest
	 *            the device's inclusion request
	 * @param newDeviceAddress
	 *            the address the device gets (3 bytes)
	 * @param joiningDeviceLocalKey
	 *            the device's local key
	 * @param sequenceNumber
	 *            the device's new MAC sequence number
	 */
	public SendInclusionAcceptWithLocalKey(DeviceInclusionRequestFrame inclusionRequest, byte[] newDeviceAddress,
			byte[] joiningDeviceLocalKey, int sequenceNumber) {
		super(CommandTypes.HM_SEND_INCLUSION_ACCEPT_WITH_LOCAL_KEY, TIMEOUT);
		this.inclusionRequest = inclusionRequest;
		this.newDeviceAddress = newDeviceAddress == null ? null : newDeviceAddress.clone();
		this.joiningDeviceLocalKey = joiningDeviceLocalKey == null ? null : joiningDeviceLocalKey.clone();
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * @return the device's inclusion request
	 */
	public DeviceInclusionRequestFrame getInclusionRequest() {
		return inclusionRequest;
	}

	/**
	 * @return the address the device gets (3 bytes)
	 */
	public byte[] getNewDeviceAddress() {
		return newDeviceAddress == null ? null : newDeviceAddress.clone();
	}

	/**
	 * @return the device's local key
	 */
	public byte[] getJoiningDeviceLocalKey() {
		return joiningDeviceLocalKey == null ? null : joiningDeviceLocalKey.clone();
	}

	/**
	 * @return the device's new MAC sequence number
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	@Override
	public String toString() {
		return "SendInclusionAcceptWithLocalKey [" + inclusionRequest + ", newAddress="
				+ ByteArrayUtils.getHexString(newDeviceAddress) + "]";
	}
}
