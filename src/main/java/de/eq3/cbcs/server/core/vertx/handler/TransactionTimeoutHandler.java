package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.ICommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;

/**
 * The timer of a running transaction task: when the task has not finished in its time, it is run again (up to the
 * retries that {@link TransactionManager#retryTask(int)} allows); after that the transaction fails with
 * RESPONSE_NAK on "backend.notification.hmip" and the next transaction starts.
 */
public class TransactionTimeoutHandler implements Handler<Long>
{
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(TransactionTimeoutHandler.class);

	private final ShareableHMIPAccessPoint accessPoint;
	private final Vertx vertx;
	private final ICommand command;

	/**
	 * @param accessPoint
	 *            the access point whose task runs
	 * @param vertx
	 *            the Vert.x instance
	 * @param command
	 *            the running task
	 */
	public TransactionTimeoutHandler(ShareableHMIPAccessPoint accessPoint, Vertx vertx, ICommand command)
	{
		this.accessPoint = accessPoint;
		this.vertx = vertx;
		this.command = command;
	}

	@Override
	public void handle(Long timerID)
	{
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		if (transactionManager.getCurrentTask() != command)
			return; // the task has finished meanwhile

		int transactionID = transactionManager.getCurrentTransactionID();
		if (transactionManager.retryTask(transactionID))
		{
			logger.debug("AP {}: transaction {}: timeout, retry task {}", accessPoint.getID(), transactionID, command);
			if (command instanceof SendFrameCommand)
				((SendFrameCommand) command).resetCommand();
		}
		else
		{
			logger.debug("AP {}: transaction {}: timeout, no retry left for task {}", accessPoint.getID(), transactionID, command);
			String callerID = transactionManager.getCurrentTransactionCallerID();
			int requestID = transactionManager.finishTransaction();
			if (callerID != null && !callerID.isEmpty())
				vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(accessPoint.getID(),
						callerID, requestID, BackendNotificationType.RESPONSE_NAK).toJson());
			if (transactionManager.isIdle())
				return;
		}
		vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
	}
}
