package de.eq3.cbcs.hmipcommand;

/**
 * Task: stop the interval in which the radio coprocessor sends OTAU frames.
 */
public class CancelOtauIntervalCommand extends AbstractCommand {

	/**
	 * Five seconds, after which the cancel task counts as failed.
	 */
	private static final long TIMEOUT = 5 * 1000L;

	/**
	 * Creates the task.
	 */
	public CancelOtauIntervalCommand() {
		super(CommandTypes.HM_CANCEL_OTAU_INTERVAL, TIMEOUT);
	}
}
