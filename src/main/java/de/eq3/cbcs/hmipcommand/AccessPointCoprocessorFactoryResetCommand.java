package de.eq3.cbcs.hmipcommand;

/**
 * Task: reset the radio coprocessor of the access point to its factory state.
 */
public class AccessPointCoprocessorFactoryResetCommand extends AbstractCommand {

	private static final long TIMEOUT = 5 * 1000L;

	/**
	 * Creates the task.
	 */
	public AccessPointCoprocessorFactoryResetCommand() {
		super(CommandTypes.HM_ACESSPOINT_COPROCESSOR_FACTORY_RESET, TIMEOUT);
	}
}
