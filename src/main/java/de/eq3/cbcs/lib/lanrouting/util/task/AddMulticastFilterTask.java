package de.eq3.cbcs.lib.lanrouting.util.task;

import de.eq3.cbcs.lib.hmiptrxcommadapter.MulticastFilter;

/**
 * Makes the module hand out frames to a multicast address for routing.
 */
public class AddMulticastFilterTask implements IRoutingTask {

	private final MulticastFilter multicastFilter;

	/**
	 * @param multicastFilter
	 *            the multicast address
	 */
	public AddMulticastFilterTask(MulticastFilter multicastFilter) {
		this.multicastFilter = multicastFilter;
	}

	/**
	 * @return the multicast address
	 */
	public MulticastFilter getMulticastFilter() {
		return multicastFilter;
	}

	@Override
	public RoutingTaskType getRoutingTaskType() {
		return RoutingTaskType.ADD_MULTICAST_FILTER;
	}

	@Override
	public String toString() {
		return "AddMulticastFilterTask [" + multicastFilter + "]";
	}
}
