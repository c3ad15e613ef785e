package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;

import java.util.List;

/**
 * Task: enter a link partner into the link list of a channel (replacing an entry
 * for the same partner channel), and update the device's link configuration
 * pending flag.
 */
public class ObjectModelAddLinkPartnerCommand extends AbstractObjectModelCommand {

	private final IDevice device;
	private final int channelIndex;
	private final LinkPartner linkPartner;

	/**
	 * @param device
	 *            the device
	 * @param channelIndex
	 *            the channel index
	 * @param linkPartner
	 *            the link partner
	 */
	public ObjectModelAddLinkPartnerCommand(IDevice device, int channelIndex, LinkPartner linkPartner) {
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
		List<LinkPartner> linkPartners = channel.getLinkPartners();
		int index = linkPartners.indexOf(linkPartner);
		if (index >= 0) {
			linkPartners.set(index, linkPartner);
		} else {
			linkPartners.add(linkPartner);
		}
		device.updateLinkConfigPending();
		return true;
	}

	@Override
	public String toString() {
		return "ObjectModelAddLinkPartnerCommand [" + device.getID() + ":" + channelIndex + ", " + linkPartner + "]";
	}
}
