package de.eq3.cbcs.lib.lanrouting.util.task;

/**
 * A task on an access point's routing task list.
 */
public interface IRoutingTask {

	/**
	 * @return the kind of task
	 */
	RoutingTaskType getRoutingTaskType();
}
