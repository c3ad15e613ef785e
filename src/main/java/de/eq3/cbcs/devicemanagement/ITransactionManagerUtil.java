/*
 * Hooks the transaction manager calls to suspend and restart running transaction tasks and to
 * cancel their timer.
 */
package de.eq3.cbcs.devicemanagement;

public interface ITransactionManagerUtil {
    boolean isTransactionTaskSuspendable(Transaction transaction);

    boolean suspendTransactionTask(Transaction transaction);

    void restartSuspendedTransactionTask(Transaction transaction);

    void cancelTransactionTimer();
}
