package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;

/**
 * Excludes a device from the network: the exclusion request (the device
 * answers) and the exclusion conclude (not answered). No payload.
 */
public class DeviceExclusionFrame implements IHomeMaticIPFrame {

	private final NetworkManagementHeader header;
	private final HomeMaticIPFrameType frameType;

	/**
	 * @param header
	 *            the header
	 * @param frameType
	 *            HMIP_NM_DEVICE_EXCLUSION_REQUEST or
	 *            HMIP_NM_DEVICE_EXCLUSION_CONCLUDE
	 * @throws IllegalArgumentException
	 *             for another frame type
	 */
	public DeviceExclusionFrame(NetworkManagementHeader header, HomeMaticIPFrameType frameType) {
		if (frameType != HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUSION_REQUEST
				&& frameType != HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUSION_CONCLUDE) {
			throw new IllegalArgumentException("Not an exclusion frame type: " + frameType);
		}
		this.header = header;
		this.frameType = frameType;
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return frameType;
	}

	@Override
	public NetworkManagementHeader getHeader() {
		return header;
	}

	@Override
	public byte[] getPayload() {
		return new byte[0];
	}

	@Override
	public String toString() {
		return "DeviceExclusionFrame [" + header + ", " + frameType + "]";
	}
}
