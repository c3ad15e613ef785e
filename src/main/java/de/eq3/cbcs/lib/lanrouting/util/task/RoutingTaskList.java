package de.eq3.cbcs.lib.lanrouting.util.task;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The routing tasks of one access point, done one after the other. The current task has a transaction id, which the
 * module's answer carries; when the task is finished the id is reset, so stale timers and answers no longer match.
 * The ids count from {@link #TRANSACTION_ID_BASE}, apart from the frame handler's transaction ids, because the frame
 * handler sees the module's routing answers too.
 */
public class RoutingTaskList {

	/** The retries a task gets. */
	public static final int MAXIMUM_RETRIES = 3;

	/** The transaction id before the first one given. */
	public static final int TRANSACTION_ID_BASE = 10_000_000;

	private final String accessPointId;
	private final Deque<IRoutingTask> tasks = new ArrayDeque<>();
	private IRoutingTask currentTask;
	private int currentTransactionId = -1;
	private int transactionIdCounter = TRANSACTION_ID_BASE;
	private int retryCounter;

	/**
	 * @param accessPointId
	 *            the access point whose module does the tasks
	 */
	public RoutingTaskList(String accessPointId) {
		this.accessPointId = accessPointId;
	}

	/**
	 * Queues a task.
	 *
	 * @param task
	 *            the task
	 * @return true if no task is current: the caller starts the next task then
	 */
	public synchronized boolean addTransaction(IRoutingTask task) {
		tasks.add(task);
		return currentTask == null;
	}

	/**
	 * @return the next queued task, now current with a new transaction id; null if none is queued or a task is still
	 *         current
	 */
	public synchronized IRoutingTask getNextTask() {
		if (currentTask != null || tasks.isEmpty()) {
			return null;
		}
		currentTask = tasks.poll();
		currentTransactionId = ++transactionIdCounter;
		retryCounter = 0;
		return currentTask;
	}

	/**
	 * Ends the current task.
	 */
	public synchronized void finishTransaction() {
		currentTask = null;
		currentTransactionId = -1;
	}

	/**
	 * Counts a retry of the current task.
	 *
	 * @param busy
	 *            true if the module was busy, false after a timeout
	 * @return true if the retry may be done
	 */
	public synchronized boolean isRetryAllowed(boolean busy) {
		return ++retryCounter <= MAXIMUM_RETRIES;
	}

	public synchronized int getRetryCounter() {
		return retryCounter;
	}

	public synchronized IRoutingTask getCurrentTask() {
		return currentTask;
	}

	/**
	 * @return the transaction id of the current task, -1 if none is current
	 */
	public synchronized int getCurrentTransactionID() {
		return currentTransactionId;
	}

	/**
	 * @return the transaction id last given
	 */
	public synchronized int getTransactionIdCounter() {
		return transactionIdCounter;
	}

	public String getAccessPointId() {
		return accessPointId;
	}
}
