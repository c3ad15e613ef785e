package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.StateParameter;

import java.util.List;
import java.util.Map;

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
     * @param name the parameter name
     * @return the state parameter of that name, or null
     */
    StateParameter getStateParameter(String name);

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

    /**
     * Adds a link partner, or replaces the one with the same partner and channel.
     *
     * @param linkPartner the link partner
     */
    void addLinkPartner(LinkPartner linkPartner);

    /**
     * @param name the name of a state parameter
     * @return the last value the device reported, or null if none is known
     */
    IParameterValue getParameterValue(String name);

    /**
     * Keeps the state values the device reported.
     *
     * @param values the values by parameter name
     */
    void setParameterValues(Map<String, Object> values);
}
