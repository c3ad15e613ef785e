package de.eq3.cbcs.hmipcommand;

/**
 * Task: ask the radio coprocessor of the access point for its default radio (IP) address.
 */
public class AccessPointCoprocessorGetDefaultIpCommand extends AbstractCommand {

	private static final long TIMEOUT = 5 * 1000L;

	/**
	 * Creates the task.
	 */
	public AccessPointCoprocessorGetDefaultIpCommand() {
		super(CommandTypes.HM_GET_DEFAULT_IP, TIMEOUT);
	}
}
