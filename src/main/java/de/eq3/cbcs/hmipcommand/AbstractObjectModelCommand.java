package de.eq3.cbcs.hmipcommand;

/**
 * Base of the tasks that change the in-memory object model (devices, channels,
 * links) or tell the backends about it; the writer carries them out at once.
 */
public abstract class AbstractObjectModelCommand extends AbstractCommand {

	/** Timeout of an object model task. */
	private static final long TIMEOUT = 5 * 1000L;

	/**
	 * Creates the task.
	 */
	protected AbstractObjectModelCommand() {
		super(CommandTypes.OBJECT_MODEL_COMMAND, TIMEOUT);
	}

	/**
	 * Carries out the change.
	 *
	 * @return true if it succeeded
	 */
	public abstract boolean executeCommand();
}
