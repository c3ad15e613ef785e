package de.eq3.cbcs.lib.lanrouting.util.task;

import de.eq3.cbcs.lib.lanrouting.protocol.RoutingHeader;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;

/**
 * Decrypts a router's frame that waited for the negotiation of the router's routing key.
 */
public class DecryptRoutingProtocolFrameTask implements IRoutingTask {

	private final RoutingHeader routingHeader;
	private final byte[] routingPayload;
	private final ShareableHMIPAccessPoint accessPoint;
	private final ShareableHMIPAccessPoint masterAccessPoint;

	/**
	 * @param routingHeader
	 *            the frame's header
	 * @param routingPayload
	 *            the frame's encrypted part
	 * @param accessPoint
	 *            the router
	 * @param masterAccessPoint
	 *            its master
	 */
	public DecryptRoutingProtocolFrameTask(RoutingHeader routingHeader, byte[] routingPayload,
			ShareableHMIPAccessPoint accessPoint, ShareableHMIPAccessPoint masterAccessPoint) {
		this.routingHeader = routingHeader;
		this.routingPayload = routingPayload;
		this.accessPoint = accessPoint;
		this.masterAccessPoint = masterAccessPoint;
	}

	public RoutingHeader getRoutingHeader() {
		return routingHeader;
	}

	public byte[] getRoutingPayload() {
		return routingPayload;
	}

	public ShareableHMIPAccessPoint getAccessPoint() {
		return accessPoint;
	}

	public ShareableHMIPAccessPoint getMasterAccessPoint() {
		return masterAccessPoint;
	}

	@Override
	public RoutingTaskType getRoutingTaskType() {
		return RoutingTaskType.DECRYPT_ROUTING_PROTOCOL_FRAME;
	}

	@Override
	public String toString() {
		return "DecryptRoutingProtocolFrameTask [" + routingHeader + "]";
	}
}
