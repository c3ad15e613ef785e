package de.eq3.cbcs.devicedescription;

/**
 * One channel of a device description: its index and its channel type.
 */
public class ChannelDescription {
	private final ChannelTypeDescription channelTypeDescription;
	private final boolean hidden;
	private final String name;
	private final int index;


	/**
	 * @param channelTypeDescription
	 *            the resolved channel type of the channel
	 * @param hidden
	 *            whether the channel is hidden from clients
	 * @param name
	 *            the name of the channel, "" if it has none
	 * @param index
	 *            the channel index
	 */
	public ChannelDescription(ChannelTypeDescription channelTypeDescription, boolean hidden, String name,
					Integer index) {
		this.channelTypeDescription = channelTypeDescription;
		this.hidden = hidden;
		this.name = name;
		this.index = index;
	}


	/**
	 * @return the resolved channel type of the channel
	 */
	public ChannelTypeDescription getChannelTypeDescription() {
		return channelTypeDescription;
	}


	/**
	 * @return whether the channel is hidden from clients
	 */
	public boolean isHidden() {
		return hidden;
	}


	/**
	 * @return the name of the channel, "" if it has none
	 */
	public String getName() {
		return name;
	}


	/**
	 * @return the channel index
	 */
	public int getIndex() {
		return index;
	}


	@Override
	public String toString() {
		return "ChannelDescription [index=" + index + ", channelType=" + channelTypeDescription + "]";
	}
}
