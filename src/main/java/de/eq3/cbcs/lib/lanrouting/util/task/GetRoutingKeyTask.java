package de.eq3.cbcs.lib.lanrouting.util.task;

import de.eq3.cbcs.lib.lanrouting.util.RoutingKey;

/**
 * Asks the module for the routing key of a key base; the answer is stored in the routing key.
 */
public class GetRoutingKeyTask implements IRoutingTask {

	private final RoutingKey routingKey;

	/**
	 * @param routingKey
	 *            the key whose key base is asked for
	 */
	public GetRoutingKeyTask(RoutingKey routingKey) {
		this.routingKey = routingKey;
	}

	/**
	 * @return the key whose key base is asked for
	 */
	public RoutingKey getRoutingKey() {
		return routingKey;
	}

	@Override
	public RoutingTaskType getRoutingTaskType() {
		return RoutingTaskType.GET_ROUTING_KEY;
	}

	@Override
	public String toString() {
		return "GetRoutingKeyTask [" + routingKey + "]";
	}
}
