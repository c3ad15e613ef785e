package de.eq3.cbcs.lib.lanrouting.util.task;

import de.eq3.cbcs.util.core.ByteArrayUtils;

/**
 * Hands a HmIP frame of a router to the module (SEND_ROUTING_PROTOCOL_FRAME).
 */
public class SendRoutedFrameTask implements IRoutingTask {

	private final RoutingTaskType routingTaskType;
	private final byte[] hmipFrame;

	/**
	 * @param routingTaskType
	 *            SEND_ROUTED_FRAME or SEND_ROUTE_MANAGEMENT_FRAME
	 * @param hmipFrame
	 *            the HmIP frame
	 */
	public SendRoutedFrameTask(RoutingTaskType routingTaskType, byte[] hmipFrame) {
		this.routingTaskType = routingTaskType;
		this.hmipFrame = hmipFrame;
	}

	/**
	 * @return the HmIP frame
	 */
	public byte[] getHmipFrame() {
		return hmipFrame;
	}

	@Override
	public RoutingTaskType getRoutingTaskType() {
		return routingTaskType;
	}

	@Override
	public String toString() {
		return "SendRoutedFrameTask [" + routingTaskType + ", " + ByteArrayUtils.getHexString(hmipFrame) + "]";
	}
}
