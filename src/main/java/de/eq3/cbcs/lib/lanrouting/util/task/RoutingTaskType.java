package de.eq3.cbcs.lib.lanrouting.util.task;

/**
 * The kinds of tasks on an access point's routing task list.
 */
public enum RoutingTaskType {
	/** Decrypt a router's frame once the routing key is negotiated (no module command). */
	DECRYPT_ROUTING_PROTOCOL_FRAME,
	/** GET_ROUTING_KEY of the module. */
	GET_ROUTING_KEY,
	/** SEND_ROUTING_PROTOCOL_FRAME of the module, for a HmIP frame of a router. */
	SEND_ROUTED_FRAME,
	/** SEND_ROUTING_PROTOCOL_FRAME of the module, for a route management frame of a router. */
	SEND_ROUTE_MANAGEMENT_FRAME,
	/** ADD_MULTICAST_FILTER of the module. */
	ADD_MULTICAST_FILTER,
	/** ENABLE_ROUTING of the module. */
	ENABLE_ROUTING
}
