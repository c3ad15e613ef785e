package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;

import java.util.List;

/**
 * A channel of an included device.
 */
public interface IChannel {
    /**
     * @return the description of the channel (index and channel type)
     */
    ChannelDescription getChannelDescription();

    /**
     * @param name the parameter id
     * @return the definition of the configuration parameter of this channel, or
     *         null if the channel has no such parameter
     */
    ConfigurationParameter getConfigurationParameter(String name);

    /**
     * @return the link partners of this channel; the list is the channel's own
     *         (live) list, changes to it change the channel
     */
    List<LinkPartner> getLinkPartners();

    /**
     * Gives the link partner of this channel that is the given channel of the given
     * device. Never null: if the channel has no such partner, a new link partner
     * (without address, not added to the channel) is returned, so that it can still
     * name stored link configurations, e.g. of a link just removed.
     *
     * @param linkPartnerID the device id of the partner
     * @param channelIndex  the channel index on the partner
     * @return the link partner
     */
    LinkPartner getLinkPartner(String linkPartnerID, int channelIndex);
}
