package de.eq3.cbcs.devicemanagement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An ordered list of tasks (commands) that the writer of an access point runs one
 * after the other, for example "send frame, update object model, persist, notify".
 * Transactions are queued in the {@link TransactionManager} of the access point.
 */
public class Transaction {
    /** Transaction ids start at 1; 0 means "no transaction". */
    private static final AtomicInteger NEXT_TRANSACTION_ID = new AtomicInteger(1);

    private final int transactionID;
    private final List<Object> transactionTaskList;
    private final TransactionPriority priority;
    private final String callerID;
    private final int requestID;
    private final List<IDevice> devices;
    private TransactionState state = TransactionState.NEW;
    private int currentTaskIndex = -1;
    private int retryCount;

    /**
     * Creates a transaction without request id and without devices.
     *
     * @param transactionTaskList the tasks, in the order they are run
     * @param priority            the priority
     * @param callerID            the id of the caller that gets the answer
     */
    public Transaction(List<Object> transactionTaskList, TransactionPriority priority, String callerID) {
        this(transactionTaskList, priority, callerID, -1, new ArrayList<IDevice>(0));
    }

    /**
     * Creates a transaction.
     *
     * @param transactionTaskList the tasks, in the order they are run
     * @param priority            the priority
     * @param callerID            the id of the caller that gets the answer
     * @param requestID           the id of the request of the caller, -1 if none
     * @param devices             the devices the transaction deals with, may be null
     */
    public Transaction(List<Object> transactionTaskList, TransactionPriority priority, String callerID,
            int requestID, List<IDevice> devices) {
        this.transactionID = NEXT_TRANSACTION_ID.getAndIncrement();
        this.transactionTaskList = transactionTaskList != null ? transactionTaskList : new ArrayList<Object>(0);
        this.priority = priority;
        this.callerID = callerID;
        this.requestID = requestID;
        this.devices = devices;
    }

    /**
     * @return the unique id of this transaction, never 0
     */
    public int getTransactionID() {
        return transactionID;
    }

    /**
     * @return the priority
     */
    public TransactionPriority getPriority() {
        return priority;
    }

    /**
     * @return the id of the caller
     */
    public String getCallerID() {
        return callerID;
    }

    /**
     * @return the id of the request of the caller, -1 if none
     */
    public int getRequestID() {
        return requestID;
    }

    /**
     * @return the devices the transaction deals with; may be null
     */
    public List<IDevice> getDevices() {
        return devices;
    }

    /**
     * @return all tasks of the transaction
     */
    public List<Object> getTransactionTaskList() {
        return transactionTaskList;
    }

    /**
     * @return the task handed out last, or null if none has been handed out
     */
    public Object getCurrentTransactionTask() {
        if (currentTaskIndex < 0 || currentTaskIndex >= transactionTaskList.size()) {
            return null;
        }
        return transactionTaskList.get(currentTaskIndex);
    }

    /**
     * Moves on to the next task.
     *
     * @return the next task, or null if there are no more tasks
     */
    public Object getNextTransactionTask() {
        if (currentTaskIndex < transactionTaskList.size()) {
            currentTaskIndex++;
        }
        if (state == TransactionState.NEW) {
            state = TransactionState.RUNNING;
        }
        return getCurrentTransactionTask();
    }

    /**
     * @return true if the current task is the last one (or there is none left)
     */
    public boolean isCurrentTaskTheLast() {
        return currentTaskIndex >= transactionTaskList.size() - 1;
    }

    /**
     * @return the state
     */
    public TransactionState getState() {
        return state;
    }

    /**
     * @param state the new state
     */
    public void setState(TransactionState state) {
        this.state = state;
    }

    /**
     * @return how often the current task has been retried
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Counts one more retry of the current task.
     */
    public void incRetryCount() {
        retryCount++;
    }

    /**
     * Resets the retry count, after a task finished successfully.
     */
    public void resetRetryCount() {
        retryCount = 0;
    }

    @Override
    public String toString() {
        return "Transaction " + transactionID + " [priority=" + priority + ", state=" + state + ", task "
                + (currentTaskIndex + 1) + "/" + transactionTaskList.size() + ", callerID=" + callerID
                + ", requestID=" + requestID + "]";
    }
}
