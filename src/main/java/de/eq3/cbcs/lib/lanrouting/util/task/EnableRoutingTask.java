package de.eq3.cbcs.lib.lanrouting.util.task;

/**
 * Switches the module's LAN routing on.
 */
public class EnableRoutingTask implements IRoutingTask {

	@Override
	public RoutingTaskType getRoutingTaskType() {
		return RoutingTaskType.ENABLE_ROUTING;
	}

	@Override
	public String toString() {
		return "EnableRoutingTask";
	}
}
