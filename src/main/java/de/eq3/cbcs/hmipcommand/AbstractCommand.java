package de.eq3.cbcs.hmipcommand;

/**
 * Base of the transaction tasks: the kind of task and its timeout.
 */
public abstract class AbstractCommand implements ICommand {

	private final CommandTypes commandType;
	private final long timeoutInMilliseconds;

	/**
	 * @param commandType
	 *            the kind of task
	 * @param timeoutInMilliseconds
	 *            the time in ms after which the task counts as failed
	 */
	protected AbstractCommand(CommandTypes commandType, long timeoutInMilliseconds) {
		this.commandType = commandType;
		this.timeoutInMilliseconds = timeoutInMilliseconds;
	}

	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return commandType;
	}

	@Override
	public long getTimeoutInMilliseconds() {
		return timeoutInMilliseconds;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + commandType + ", timeout=" + timeoutInMilliseconds + "ms]";
	}
}
