package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;

/**
 * Task: remove a link partner from the link list of a channel, and update the
 * device's link configuration pending flag.
 */
public class ObjectModelRemoveLinkPartnerCommand extends AbstractObjectModelLinkPartnerCommand {

	/**
	 * @param device
	 *            the device
	 * @param channelIndex
	 *            the channel index
	 * @param linkPartner
	 *            the link partner (compared by partner ID and channel)
	 */
	public ObjectModelRemoveLinkPartnerCommand(IDevice device, int channelIndex, LinkPartner linkPartner) {
		super(device, channelIndex, linkPartner, false);
	}
}
