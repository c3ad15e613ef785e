package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;

/**
 * The header of a network management frame (inclusion, exclusion): the MAC
 * header with content type HM_IP_NETWORK_MANAGEMENT, nothing more.
 */
public class NetworkManagementHeader extends MacHeader {

	/**
	 * @param source
	 *            the radio address of the sender (3 bytes)
	 * @param destination
	 *            the radio address of the receiver (3 bytes)
	 */
	public NetworkManagementHeader(byte[] source, byte[] destination) {
		super(source, destination, FrameContentType.HM_IP_NETWORK_MANAGEMENT);
	}

	@Override
	public String toString() {
		return "NetworkManagementHeader [source=" + hex(getSource()) + ", destination=" + hex(getDestination())
				+ routingString() + "]";
	}
}
