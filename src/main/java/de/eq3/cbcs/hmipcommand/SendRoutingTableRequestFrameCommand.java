package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableRequestFrame;

/**
 * Task: send a routing table request to a device and wait for its routing table.
 */
public class SendRoutingTableRequestFrameCommand extends SendFrameCommand {

	/**
	 * @param frame
	 *            the routing table request
	 * @param sentMode
	 *            the listener mode of the receiver
	 */
	public SendRoutingTableRequestFrameCommand(RoutingTableRequestFrame frame, ListenerMode sentMode) {
		super(frame, sentMode, true);
	}

	@Override
	public RoutingTableRequestFrame getFrame() {
		return (RoutingTableRequestFrame) super.getFrame();
	}
}
