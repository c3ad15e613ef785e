package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;

/**
 * Task: remove a link partner from the link list of a channel, and update the
 * device's link configuration pending flag.
 */
public class ObjectModelRemoveLinkPartnerCommand extends AbstractObjectModelCommand {

	private final IDevice device;
	private final int channelIndex;
	private final LinkPartner linkPartner;

	/**
	 * @param device
	 *            the device
	 * @param channelIndex
	 *            the channel index
	 * @param linkPartner
	 *            the link partner (compared by partner ID and channel)
	 */
	public ObjectModelRemoveLinkPartnerCommand(IDevice device, int channelIndex, LinkPartner linkPartner) {
		this.device = device;
		this.channelIndex = channelIndex;
		this.linkPartner = linkPartner;
	}

	@Override
	public boolean executeCommand() {
		IChannel channel = device.getChannel(channelIndex);
		if (channel == null) {
			return false;
		}
		channel.getLinkPartners().remove(linkPartner);
		device.updateLinkConfigPending();
		return true;
	}

	@Override
	public String toString() {
		return "ObjectModelRemoveLinkPartnerCommand [" + device.getID() + ":" + channelIndex + ", " + linkPartner
				+ "]";
	}
}
