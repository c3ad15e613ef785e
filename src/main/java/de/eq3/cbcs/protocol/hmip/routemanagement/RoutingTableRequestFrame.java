package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;

/**
 * Asks a device (a router) for its routing table. No payload.
 */
public class RoutingTableRequestFrame implements IHomeMaticIPFrame {

	private final RouteManagementHeader header;

	/**
	 * @param header
	 *            the header (command type ROUTING_TABLE_REQUEST)
	 */
	public RoutingTableRequestFrame(RouteManagementHeader header) {
		this.header = header;
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_REQUEST;
	}

	@Override
	public RouteManagementHeader getHeader() {
		return header;
	}

	@Override
	public byte[] getPayload() {
		return new byte[0];
	}

	@Override
	public String toString() {
		return "RoutingTableRequestFrame [" + header + "]";
	}
}
