package de.eq3.cbcs.hmipcommand;

/**
 * Task: ask the radio coprocessor of the access point for its duty cycle.
 */
public class AccessPointCoprocessorGetDutyCycleCommand extends AbstractCommand {

	private static final long TIMEOUT = 5 * 1000L;

	/**
	 * Creates the task.
	 */
	public AccessPointCoprocessorGetDutyCycleCommand() {
		super(CommandTypes.HM_ACESSPOINT_COPROCESSOR_GET_DUTY_CYCLE, TIMEOUT);
	}
}
