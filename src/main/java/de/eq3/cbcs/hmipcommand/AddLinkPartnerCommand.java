package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.util.core.ByteArrayUtils;

/**
 * Task: enter a device as link partner into the radio coprocessor of the access
 * point, so that it takes the device's frames; a device behind a router is
 * entered with the router's address.
 */
public class AddLinkPartnerCommand extends AbstractCommand {

	private static final long TIMEOUT = 5 * 1000L;

	private final byte[] address;
	private final byte operationMode;
	private final byte[] routerAddress;

	/**
	 * @param address
	 *            the device's address (3 bytes)
	 * @param operationMode
	 *            the device's operation mode
	 */
	public AddLinkPartnerCommand(byte[] address, byte operationMode) {
		this(address, operationMode, null);
	}

	/**
	 * @param address
	 *            the device's address (3 bytes)
	 * @param operationMode
	 *            the device's operation mode
	 * @param routerAddress
	 *            the address of the router the device is reached through, or null
	 */
	public AddLinkPartnerCommand(byte[] address, byte operationMode, byte[] routerAddress) {
		super(CommandTypes.HM_ADD_LINK_PARTNER, TIMEOUT);
		this.address = address == null ? null : address.clone();
		this.operationMode = operationMode;
		this.routerAddress = routerAddress == null ? null : routerAddress.clone();
	}

	/**
	 * @return the device's address (3 bytes)
	 */
	public byte[] getAddress() {
		return address == null ? null : address.clone();
	}

	/**
	 * @return the device's operation mode
	 */
	public byte getOperationMode() {
		return operationMode;
	}

	/**
	 * @return the address of the router the device is reached through, or null
	 */
	public byte[] getRouterAddress() {
		return routerAddress == null ? null : routerAddress.clone();
	}

	@Override
	public String toString() {
		return "AddLinkPartnerCommand [" + ByteArrayUtils.getHexString(address) + ", operationMode=" + operationMode
				+ (routerAddress != null ? ", router=" + ByteArrayUtils.getHexString(routerAddress) : "") + "]";
	}
}
