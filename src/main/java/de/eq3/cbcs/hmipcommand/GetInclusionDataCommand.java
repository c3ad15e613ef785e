package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;

/**
 * Task: ask the key server for the data to accept a joining device (inclusion
 * step 2).
 */
public class GetInclusionDataCommand extends AbstractCommand {

	private static final long TIMEOUT = 30 * 1000L;

	private final DeviceInclusionRequestFrame inclusionRequest;
	private final byte[] newDeviceAddress;

	/**
	 * @param inclusionRequest
	 *            the device's inclusion request
	 * @param newDeviceAddress
	 *            the address the device gets (3 bytes)
	 */
	public GetInclusionDataCommand(DeviceInclusionRequestFrame inclusionRequest, byte[] newDeviceAddress) {
		super(CommandTypes.HM_GET_INCLUSION_DATA, TIMEOUT);
		this.inclusionRequest = inclusionRequest;
		this.newDeviceAddress = newDeviceAddress == null ? null : newDeviceAddress.clone();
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

	@Override
	public String toString() {
		return "GetInclusionDataCommand [" + inclusionRequest + ", newAddress="
				+ ByteArrayUtils.getHexString(newDeviceAddress) + "]";
	}
}
