package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;

/**
 * The header of a route management frame: the MAC header with content type
 * HM_IP_ROUTE_MANAGEMENT, and the command type, which is written as the frame
 * type byte.
 */
public class RouteManagementHeader extends MacHeader {

	private final RouteManagementCommandType frameType;

	/**
	 * @param source
	 *            the radio address of the sender (3 bytes)
	 * @param destination
	 *            the radio address of the receiver (3 bytes), maybe a multicast
	 *            address
	 * @param frameType
	 *            the kind of route management frame
	 */
	public RouteManagementHeader(byte[] source, byte[] destination, RouteManagementCommandType frameType) {
		super(source, destination, FrameContentType.HM_IP_ROUTE_MANAGEMENT);
		this.frameType = frameType;
	}

	/**
	 * @return the kind of route management frame
	 */
	public RouteManagementCommandType getFrameType() {
		return frameType;
	}

	@Override
	public String toString() {
		return "RouteManagementHeader [source=" + hex(getSource()) + ", destination=" + hex(getDestination())
				+ routingString() + ", " + frameType + "]";
	}
}
