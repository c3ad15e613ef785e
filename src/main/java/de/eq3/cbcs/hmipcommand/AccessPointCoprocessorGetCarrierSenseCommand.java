package de.eq3.cbcs.hmipcommand;

/**
 * Task: ask the radio coprocessor of the access point for its carrier sense level.
 */
public class AccessPointCoprocessorGetCarrierSenseCommand extends AbstractCommand {

	private static final long TIMEOUT = 5 * 1000L;

	/**
	 * Creates the task.
	 */
	public AccessPointCoprocessorGetCarrierSenseCommand() {
		super(CommandTypes.HM_ACESSPOINT_COPROCESSOR_GET_CARRIER_SENSE, TIMEOUT);
	}
}
