/*
 * Queues device transactions by ID and hands out their tasks one at a time from a single current
 * transaction. Callers add transactions with addTransaction, pull work through getNextTask, and
 * report each outcome through taskFinishedSuccessfully, retryTask or finishTransaction. When the
 * current transaction is gone, getNextTask picks the next one by priority value and ID, starting
 * from a suspended transaction if there is one. An AS_SOON_AS_POSSIBLE arrival can pre-empt the
 * running transaction through the injected ITransactionManagerUtil, which halts the running task,
 * cancels the timer and later restarts the task.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TransactionManager {
    private static IEQ3Logger logger = EQ3LoggerFactory
            .getLogger(TransactionManager.class);
    /**
     * Keyed by each transaction's own ID; in this class only finishTransaction removes entries.
     */
    private final ConcurrentHashMap<Integer, Transaction> transactions;
    private int currentTransactionID = 0;
    /**
     * Only stored and returned here; the manager never reads it itself.
     */
    private long timerID;
    /**
     * True until the first transaction is added, and again once getNextTask finds nothing left to
     * run.
     */
    private boolean idle = true;
    /**
     * ID of the transaction pre-empted by a fast-lane one; 0 means none is pending.
     */
    private int suspendedTransactionID = 0;
    /**
     * Set before asking the util to suspend, so that suspendTransaction can find the incoming
     * transaction; reset to 0 after the switch.
     */
    private int fastLaneTransactionID = 0;

    /**
     * Optional; while null, pre-emption never happens and suspended tasks are not restarted
     * through it.
     */
    private ITransactionManagerUtil transactionManagerUtil = null;

    public TransactionManager() {
        transactions = new ConcurrentHashMap<>();
    }

    public long getTimerID() {
        return timerID;
    }

    public void setTimerID(long timerID) {
        this.timerID = timerID;
    }

    public int getCurrentTransactionID() {
        return currentTransactionID;
    }

    public Transaction getCurrentTransaction() {
        return transactions.get(currentTransactionID);
    }

    public ITransactionManagerUtil getTransactionManagerUtil() {
        return transactionManagerUtil;
    }

    public void setTransactionManagerUtil(
            ITransactionManagerUtil transactionManagerUtil) {
        this.transactionManagerUtil = transactionManagerUtil;
    }

    /**
     * Returns true when the caller should start processing: either the manager was idle, or the
     * new transaction has pre-empted the current one. Otherwise the transaction waits in the map
     * until getNextTask picks it.
     */
    public boolean addTransaction(Transaction transaction) {
        transactions.put(transaction.getTransactionID(), transaction);
        if (idle) {
            idle = false;
            return true;
        }

        if (transaction.getPriority() == TransactionPriority.AS_SOON_AS_POSSIBLE) {
            if (transactionManagerUtil != null) {
                Transaction currentTransaction = transactions.get(currentTransactionID);
                if (currentTransaction != null && transactionManagerUtil.isTransactionTaskSuspendable(currentTransaction)) {
                    fastLaneTransactionID = transaction.getTransactionID();
                    // The util decides whether the running task can actually be halted; the
                    // manager switches over only if it reports success.
                    if (transactionManagerUtil.suspendTransactionTask(currentTransaction)) {
                        suspendTransaction();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Precondition: the current and fast-lane transactions are both in the map and the util is
     * set, otherwise the logging or timer call throws. Makes the fast-lane transaction current and
     * remembers the old one so getNextTask can resume it later.
     */
    public void suspendTransaction() {
        Transaction currentTransaction = transactions.get(currentTransactionID);
        Transaction fastLaneTransaction = transactions.get(fastLaneTransactionID);
        logger.debug("Suspend transaction {} task {}, start fast lane transaction {} task {}",
                currentTransactionID, currentTransaction.getCurrentTransactionTask().toString(),
                fastLaneTransactionID, fastLaneTransaction.getTransactionTaskList().get(0).toString());
        suspendedTransactionID = currentTransactionID;
        currentTransaction.setState(TransactionState.SUSPENDED);
        transactionManagerUtil.cancelTransactionTimer();
        currentTransactionID = fastLaneTransactionID;
        fastLaneTransactionID = 0;
    }

    /**
     * Marks the current transaction to resend its current task and counts the attempt. The count
     * is checked after the increment, so a count of 4 gives true and 5 gives false. Any
     * transactionID other than the current one changes nothing and returns false.
     */
    public boolean retryTask(int transactionID) {
        if (transactionID == currentTransactionID
                && transactions.containsKey(currentTransactionID)) {
            Transaction currentTransaction = transactions
                    .get(currentTransactionID);
            currentTransaction.setState(TransactionState.RETRY_LAST_TASK);
            currentTransaction.incRetryCount();
            return currentTransaction.getRetryCount() <= 4;
        }
        return false;
    }

    /**
     * Clears retry state after a success and returns true when the transaction has no further
     * task, or when there is no current transaction at all.
     */
    public boolean taskFinishedSuccessfully() {
        if (transactions.containsKey(currentTransactionID)) {
            Transaction currentTransaction = transactions
                    .get(currentTransactionID);
            currentTransaction.setState(TransactionState.RUNNING);
            currentTransaction.resetRetryCount();
            return currentTransaction.isCurrentTaskTheLast();
        }
        return true;
    }

    // returns current transaction request ID, if present
    public int getCurrentTransactionRequestID() {
        if (transactions.containsKey(currentTransactionID)) {
            Transaction currentTransaction = transactions.get(currentTransactionID);
            return currentTransaction.getRequestID();
        }
        return -1;
    }

    // returns current transaction caller ID
    public String getCurrentTransactionCallerID() {
        if (transactions.containsKey(currentTransactionID)) {
            Transaction currentTransaction = transactions.get(currentTransactionID);
            return currentTransaction.getCallerID();
        }
        return "";
    }

    // returns current transaction request ID and removes transaction from list, if present
    public int finishTransaction() {
        if (transactions.containsKey(currentTransactionID)) {
            Transaction currentTransaction = transactions
                    .get(currentTransactionID);
            transactions.remove(currentTransactionID);
            return currentTransaction.getRequestID();
        }
        return -1;
    }

    public Object getCurrentTask() {
        if (transactions.containsKey(currentTransactionID)) {
            Transaction transaction = transactions.get(currentTransactionID);
            if (transaction != null) {
                return transaction.getCurrentTransactionTask();
            }
        }
        return null;
    }

    public boolean isIdle() {
        return idle;
    }

    // returns an object containing the next task from the transaction with the
    // highest priority
    public Object getNextTask() {
        // A current transaction that still exists keeps the lane; selection only runs after it has
        // been finished.
        Transaction currentTransaction = transactions.get(currentTransactionID);
        if (currentTransaction == null) {
            // The suspended transaction is the starting candidate, so it resumes unless another
            // transaction strictly beats it in the scan below.
            if (suspendedTransactionID != 0) {
                currentTransaction = transactions.get(suspendedTransactionID);
                currentTransactionID = suspendedTransactionID;
            }
            for (Transaction transaction : transactions.values()) {
                if (currentTransaction == null) {
                    currentTransaction = transaction;
                    currentTransactionID = transaction.getTransactionID();
                    continue;
                }

                // A lower priority value wins, and equal values go to the lower transaction ID.
                // Example: value 1 beats value 2, and at equal values ID 5 beats ID 7.
                if (currentTransaction.getPriority().getValue() > transaction
                        .getPriority().getValue()
                        || (currentTransaction.getPriority().getValue() == transaction
                                .getPriority().getValue() && currentTransaction
                                .getTransactionID() > transaction
                                .getTransactionID())) {
                    currentTransaction = transaction;
                    currentTransactionID = transaction.getTransactionID();
                    // Once an AS_SOON_AS_POSSIBLE transaction becomes the candidate, the scan ends
                    // without comparing the rest.
                    if (transaction.getPriority() == TransactionPriority.AS_SOON_AS_POSSIBLE) {
                        break;
                    }
                }
            }
            if (currentTransaction != null && currentTransactionID == suspendedTransactionID) {
                logger.debug("Suspended transaction {} restart task {}", currentTransactionID,
                        currentTransaction.getCurrentTransactionTask().toString());
                suspendedTransactionID = 0;
                if (transactionManagerUtil != null) {
                    transactionManagerUtil.restartSuspendedTransactionTask(currentTransaction);
                }
                // Makes the resumed transaction resend its interrupted task instead of moving on
                // to the next one.
                currentTransaction.setState(TransactionState.RETRY_LAST_TASK);
            }
            if (currentTransaction == null) {
                logger.trace("There is no transaction, that should be done");
                idle = true;
                return null;
            }
            logger.trace("Start next transaction id: " + currentTransactionID
                    + " with priority: " + currentTransaction.getPriority());
        }

        // RETRY_LAST_TASK returns the same task again; any other state asks the transaction for
        // its next task.
        if (currentTransaction.getState() == TransactionState.RETRY_LAST_TASK) {
            return currentTransaction.getCurrentTransactionTask();
        }
        return currentTransaction.getNextTransactionTask();
    }

    /**
     * Matches with the device list's contains check and skips transactions without a device list;
     * returns an empty list when nothing matches.
     */
    public List<Transaction> getTransactionsWithDevice(IDevice device) {
        List<Transaction> transactionOfDevice = new ArrayList<Transaction>();
        for (Transaction transaction : transactions.values()) {
            List<IDevice> devices = transaction.getDevices();
            if (devices != null && devices.contains(device)) {
                transactionOfDevice.add(transaction);
            }
        }
        return transactionOfDevice;
    }
}
