/*
 * Adds Vert.x timer handling and transaction-suspension rules to an access point. Marking it
 * connected arms a one-shot timer with a random delay, and when that timer fires it starts a
 * periodic watchdog timer that runs a CyclicListenerPeriodicTimerHandler. Marking it disconnected
 * cancels both stored timer IDs. The constructor registers the object as its transaction manager's
 * utility, which then asks it whether a transaction may be suspended, signals send commands to
 * suspend, and restarts them by resetting the command and clearing matching answer entries from
 * the shared duplication checker.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.ITransactionManagerUtil;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.devicemanagement.TransactionState;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.server.core.framehandling.HMIPApplicationFrameDuplicationChecker;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

import java.util.Random;

public class ShareableHMIPAccessPoint extends HMIPAccessPoint implements Shareable, ITransactionManagerUtil {

	private static final long BLOCKING_RESET_TIMEOUT = 1 * 60 * 60 * 1000L; // 1 hour in ms
	private static final IEQ3Logger log = EQ3LoggerFactory.getLogger(ShareableHMIPAccessPoint.class);

	private final Vertx vertx;
	private final CyclicListenerPeriodicTimerHandler timerHandler;
	private long vertxTimerIDStartDelay = -1L;
	private long vertxTimerIDCyclicListenerWatchdog = -1L;
	private long blockingResetTimeStamp = 0L;

	public ShareableHMIPAccessPoint(Vertx vertx, String accessPointID) {

		super(accessPointID);

		this.vertx = vertx;
		this.timerHandler = new CyclicListenerPeriodicTimerHandler(vertx, this);

		// Registering here is what makes the transaction manager call the suspend, restart and
		// timer-cancel methods below on this access point.
		this.getTransactionManager().setTransactionManagerUtil(this);
	}

	public long getBlockingResetTimeStamp() {
		return blockingResetTimeStamp;
	}

	public void setBlockingResetTimeStamp(long blockingResetTimeStamp) {
		this.blockingResetTimeStamp = blockingResetTimeStamp;
	}

	@Override
	public boolean wasFirstConnectAfterReset() {

		if (super.wasFirstConnectAfterReset()) {
			// Only a first connect that comes more than an hour after the blocking timestamp
			// counts as a reset. With blocking set at time T, a connect at T plus 30 minutes is
			// ignored and logged, while one at T plus 61 minutes returns true.
			boolean reset = blockingResetTimeStamp + BLOCKING_RESET_TIMEOUT < System.currentTimeMillis();
			if (!reset) {
				log.info("AP {}: Ignore Access Point first connect after a reset, blocking reset timestamp is {}",
						this.getID(), blockingResetTimeStamp);
			}
			return reset;
		} else {
			return false;
		}
	}

	private void startCyclicListenerTimeoutTimer() {

		// base is TimerCycleTime in ms
		int periodicTimerCycleTime = 600 * 1000;
		// The property is in seconds and is turned into milliseconds: the default "600" gives
		// 600,000 ms. If parsing fails, or ServiceProperties throws a NullPointerException, the
		// value stays at the preset 600,000 ms.
		try {
			periodicTimerCycleTime = Integer
					.parseInt(ServiceProperties.get("CyclicTimeout.TimerCycleTime", "600"));
			periodicTimerCycleTime *= 1000;
		} catch (NumberFormatException nfe) {
			if (log.isTraceEnabled()) {
				log.trace("CyclicListener watchdog: Error parsing value of CyclicTimeout.TimerStartMaxDelay to integer.", nfe);
			}
		} catch (NullPointerException npe) {
			if (log.isTraceEnabled()) {
				log.trace("ServiceProperties not initialized.", npe);
			}
		}
		// randomized start delay for each AP
		Random rnd = new Random(System.currentTimeMillis());
		int rndMax = 90 * 1000;
		try {
			rndMax = Integer
					.parseInt(ServiceProperties.get("CyclicTimeout.TimerStartMaxDelay", "90"));
			rndMax *= 1000;
		} catch (NumberFormatException nfe) {
			if (log.isTraceEnabled()) {
				log.trace("CyclicListener watchdog: Error parsing value of CyclicTimeout.TimerStartMaxDelay to integer.", nfe);
			}
		} catch (NullPointerException npe) {
			if (log.isTraceEnabled()) {
				log.trace("ServiceProperties not initialized.", npe);
			}
		}
		// delay is at least one second
		int delay = rnd.nextInt(rndMax + 1);
		if (delay < 1000) {
			delay = 1000;
		}

		if (log.isDebugEnabled()) {
			log.debug("AP {}: starting periodic CyclicListener watchdog in ~{} seconds", this.getID() ,delay / 1000);
		}
		// The ID is stored so that a disconnect arriving before the delay expires can still cancel
		// the pending start.
		vertxTimerIDStartDelay = vertx.setTimer(delay, new StartPeriodicTimerHandler(periodicTimerCycleTime));
	}
	
	/**
	 * Resetting both IDs to -1 marks that no timer is held. A later cancel on -1, or on a timer
	 * that has already fired, finds nothing to cancel.
	 */
	protected void stopCyclicListenerTimeoutTimer() {
		// cancel start timer
		vertx.cancelTimer(vertxTimerIDStartDelay);
		vertxTimerIDStartDelay = -1L;
		// cancel periodic timer
		vertx.cancelTimer(vertxTimerIDCyclicListenerWatchdog);
		vertxTimerIDCyclicListenerWatchdog = -1L;
		if (log.isDebugEnabled()) {
			log.debug("AP {}: CyclicListener watchdog was canceled", this.getID());
		}
	}
	
	@Override
	public void addDevice(IDevice device) {
		super.addDevice(device);
		// A newly added device gets its cyclic timeout computed fresh. addExistingDevice instead
		// derives it from the configuration stored for that device.
		new DirectCyclicTimeoutUpdate(vertx, device.getID()).calculateAndSetCyclicTimeoutInterval();
	}

	/**
	 * (Re-)add a device to AP together with its stored configuration.
	 */
	public void addExistingDevice(IDevice device, JsonObject deviceConfiguration) {
		super.addDevice(device);
		new DirectCyclicTimeoutUpdate(vertx, device.getID()).calculateAndSetCyclicTimeoutIntervalOnStartup(deviceConfiguration);
	}

	@Override
	public void setConnected(boolean connected) {
		super.setConnected(connected);
		if (connected) {
			startCyclicListenerTimeoutTimer();
		} else {
			stopCyclicListenerTimeoutTimer();
		}
	}
	
	@Override
	public boolean isTransactionTaskSuspendable(Transaction transaction) {
		
		if (transaction != null) {
		
			if (transaction.getPriority() == TransactionPriority.AS_SOON_AS_POSSIBLE) {
				return false;
			}

			if (transaction.getCurrentTransactionTask() instanceof SendFrameCommand) {
	
				switch (((SendFrameCommand)transaction.getCurrentTransactionTask()).getFrame().getFrameType()) {
					case HMIP_APP_DIRECT_EXECUTION_COMMAND:
					case HMIP_APP_LEVEL_COMMAND:
					case HMIP_APP_UNCONDITIONAL_SWITCH_COMMAND:
					case HMIP_APP_CONDITIONAL_SWITCH_COMMAND:
					case HMIP_APP_CONFIGURATION_START_PARAMETER_SETTING:
					case HMIP_APP_CONFIGURATION_CREATE_LINK:
					case HMIP_APP_CONFIGURATION_REMOVE_LINK:
					case HMIP_APP_STATUS_REQUEST:
					return true;
					default:
					return false;
				}
			}
		}
		
		return false;
	}

	@Override
	public boolean suspendTransactionTask(Transaction transaction) {
		
		// Returns true once the command reports a successful send to the coprocessor. Otherwise it
		// only asks the command to suspend and returns false, which is also the result for any
		// task that is not a SendFrameCommand.
		if (transaction.getCurrentTransactionTask() instanceof SendFrameCommand) {
			
			if (((SendFrameCommand)transaction.getCurrentTransactionTask()).isCoproSendSucessfull()) {
				// Sending already started
				return true;
			} else {
				// Signal task, that it should suspend, if possible
				((SendFrameCommand)transaction.getCurrentTransactionTask()).setSuspendRequested(true);
			}
		}
		
		return false;
	}
	
	@Override
	public void restartSuspendedTransactionTask(Transaction transaction) {
		
		// Setting RETRY_LAST_TASK makes the transaction rerun the same task instead of moving past
		// it.
		transaction.setState(TransactionState.RETRY_LAST_TASK);
		
		if (transaction.getCurrentTransactionTask() instanceof SendFrameCommand) {
			
			SendFrameCommand command = (SendFrameCommand)transaction.getCurrentTransactionTask();
			command.resetCommand();
			
			// Remove all pending possible responses from answer detection
			if (command.getFrame().getHeader().getFrameContentType() == FrameContentType.HM_IP_APPLICATION) {
				
				HMIPApplicationFrameDuplicationChecker duplicationChecker = HMIPApplicationFrameDuplicationChecker.getInstance();
				
				// One response entry per device of the transaction is cleared, so a repeated
				// answer from the resent request is not discarded as a duplicate.
				for (IDevice device : transaction.getDevices()) {
					duplicationChecker.removePossibleAnswerFromHistory(getID(), device.getID(), (ApplicationHeader)command.getFrame().getHeader());
				}
			}
		}
	}
	
	@Override
	public void cancelTransactionTimer() {
		vertx.cancelTimer(getTransactionManager().getTimerID());
	}

	/**
	 * One-shot handler for the start-delay timer. When it fires, it creates the periodic watchdog
	 * with the configured cycle time and stores its ID so that stopCyclicListenerTimeoutTimer can
	 * cancel it.
	 */
	private class StartPeriodicTimerHandler implements Handler<Long> {
		
		private final long cycleTime;
		
		StartPeriodicTimerHandler(long cycleTime) {
			this.cycleTime = cycleTime;
		}
		
		@Override
		public void handle(Long event) {
			vertxTimerIDCyclicListenerWatchdog = vertx.setPeriodic(this.cycleTime, timerHandler);
			if (log.isDebugEnabled()) {
				log.debug("CyclicListener watchdog: Started periodic timer with cycle time " + this.cycleTime / 1000 + "s for access point " + getID());
			}
		}
	}
}
