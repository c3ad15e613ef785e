package de.eq3.cbcs.devicemanagement;

/**
 * The state of a {@link Transaction} in the {@link TransactionManager}.
 */
public enum TransactionState {
    /** Queued, no task has been handed out yet. */
    NEW,
    /** A task has been handed out; the next call hands out the following task. */
    RUNNING,
    /** The current task was interrupted by a fast-lane transaction and waits to be restarted. */
    SUSPENDED,
    /** The current task must be handed out again. */
    RETRY_LAST_TASK
}
