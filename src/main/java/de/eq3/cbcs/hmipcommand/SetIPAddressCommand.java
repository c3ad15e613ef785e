package de.eq3.cbcs.hmipcommand;

/**
 * Task: set the radio (IP) address of the access point's radio coprocessor.
 */
public class SetIPAddressCommand extends AbstractCommand {

	private static final long TIMEOUT = 5 * 1000L;

	private final int ipAddress;

	/**
	 * @param ipAddress
	 *            the 3-byte radio address as number
	 */
	public SetIPAddressCommand(int ipAddress) {
		super(CommandTypes.HM_SET_DEFAULT_IP, TIMEOUT);
		this.ipAddress = ipAddress;
	}

	/**
	 * @return the 3-byte radio address as number
	 */
	public int getIpAddress() {
		return ipAddress;
	}

	@Override
	public String toString() {
		return "SetIPAddressCommand [" + String.format("%06X", ipAddress) + "]";
	}
}
