package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.util.core.ByteArrayUtils;

/**
 * Task: remove a device from the link partners of the radio coprocessor of the
 * access point.
 */
public class RemoveLinkPartnerCommand extends AbstractCommand {

	private static final long TIMEOUT = 5 * 1000L;

	private final byte[] address;

	/**
	 * @param address
	 *            the device's address (3 bytes)
	 */
	public RemoveLinkPartnerCommand(byte[] address) {
		super(CommandTypes.HM_REMOVE_LINK_PARTNER, TIMEOUT);
		this.address = address == null ? null : address.clone();
	}

	/**
	 * @return the device's address (3 bytes)
	 */
	public byte[] getAddress() {
		return address == null ? null : address.clone();
	}

	@Override
	public String toString() {
		return "RemoveLinkPartnerCommand [" + ByteArrayUtils.getHexString(address) + "]";
	}
}
