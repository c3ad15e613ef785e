package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;

/**
 * Task: enter a link partner into the link list of a channel (replacing an entry
 * for the same partner channel), and update the device's link configuration
 * pending flag.
 */
public class ObjectModelAddLinkPartnerCommand extends AbstractObjectModelLinkPartnerCommand {

	/**
	 * @param device
	 *            the device
	 * @param channelIndex
	 *            the channel index
	 * @param linkPartner
	 *            the link partner
	 */
	public ObjectModelAddLinkPartnerCommand(IDevice device, int channelIndex, LinkPartner linkPartner) {
		super(device, channelIndex, linkPartner, true);
	}
}
