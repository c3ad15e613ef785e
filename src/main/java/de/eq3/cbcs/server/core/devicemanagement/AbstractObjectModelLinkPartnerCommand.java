package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;

import java.util.List;

/**
 * Base of the tasks that enter a link partner into the link list of a channel
 * (replacing an entry for the same partner channel) or remove it from there,
 * and then update the device's link configuration pending flag.
 */
public abstract class AbstractObjectModelLinkPartnerCommand extends AbstractObjectModelCommand {

	private final IDevice device;
	private final int channelIndex;
	private final LinkPartner linkPartner;
	private final boolean add;

	/**
	 * @param device
	 *            the device
	 * @param channelIndex
	 *            the channel index
	 * @param linkPartner
	 *            the link partner (compared by partner ID and channel)
	 * @param add
	 *            true to enter the link partner, false to remove it
	 */
	protected AbstractObjectModelLinkPartnerCommand(IDevice device, int channelIndex, LinkPartner linkPartner,
			boolean add) {
		this.device = device;
		this.channelIndex = channelIndex;
		this.linkPartner = linkPartner;
		this.add = add;
	}

	@Override
	public boolean executeCommand() {
		IChannel channel = device.getChannel(channelIndex);
		if (channel == null) {
			return false;
		}
		List<LinkPartner> linkPartners = channel.getLinkPartners();
		int index = linkPartners.indexOf(linkPartner);
		if (!add) {
			linkPartners.remove(linkPartner);
		} else if (index >= 0) {
			linkPartners.set(index, linkPartner);
		} else {
			linkPartners.add(linkPartner);
		}
		device.updateLinkConfigPending();
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + device.getID() + ":" + channelIndex + ", " + linkPartner + "]";
	}
}
