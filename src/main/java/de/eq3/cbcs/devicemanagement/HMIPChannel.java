/*
 * Holds a channel's description, its link partners and the latest values of its parameters.
 * Parameter definitions are found through the description's channel type, and the lookup gives
 * null wherever a step of that chain is missing. Link partners sit in a copy-on-write list, so
 * readers can iterate without locking, while the synchronized addLinkPartner keeps at most one
 * entry per equal partner. Parameter values sit in a concurrent map keyed by name, each stamped
 * with the time of the setParameterValues call that stored it.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.StateParameter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A channel of a HmIP device: its description and its link partners. The
 * configuration values of the channel and its links are kept by the persistence.
 */
public class HMIPChannel implements IChannel {
    private ChannelDescription channelDescription;
    private final List<LinkPartner> linkPartners = new CopyOnWriteArrayList<>();
    private final Map<String, IParameterValue> parameterValues = new ConcurrentHashMap<>();

    /**
     * Creates a channel without link partners.
     *
     * @param channelDescription the description of the channel
     */
    public HMIPChannel(ChannelDescription channelDescription) {
        this.channelDescription = channelDescription;
    }

    @Override
    public ChannelDescription getChannelDescription() {
        return channelDescription;
    }

    /**
     * Replaces the description, e.g. after a firmware update changed the device type.
     *
     * @param channelDescription the new description
     */
    public void setChannelDescription(ChannelDescription channelDescription) {
        this.channelDescription = channelDescription;
    }

    @Override
    public ConfigurationParameter getConfigurationParameter(String name) {
        // Any step from description to channel type to configuration description may be absent;
        // the method returns null at the first gap instead of throwing.
        if (channelDescription == null) {
            return null;
        }
        ChannelTypeDescription channelType = channelDescription.getChannelTypeDescription();
        if (channelType == null) {
            return null;
        }
        ConfigurationDescription configuration = channelType.getConfigurationDescription();
        if (configuration == null) {
            return null;
        }
        return configuration.getParameter(name);
    }

    @Override
    public StateParameter getStateParameter(String name) {
        ChannelTypeDescription channelType = channelDescription == null ? null
                : channelDescription.getChannelTypeDescription();
        StateDescription state = channelType == null ? null : channelType.getStateDescription();
        return state == null ? null : state.getParameter(name);
    }

    @Override
    public List<LinkPartner> getLinkPartners() {
        return linkPartners;
    }

    @Override
    public LinkPartner getLinkPartner(String linkPartnerID, int channelIndex) {
        // The probe is used only for equals. If no stored partner matches, the probe itself is
        // returned without being added, so callers always get a partner.
        LinkPartner wanted = new LinkPartner(linkPartnerID, channelIndex, null);
        for (LinkPartner linkPartner : linkPartners) {
            if (linkPartner.equals(wanted)) {
                return linkPartner;
            }
        }
        return wanted;
    }

    @Override
    public synchronized void addLinkPartner(LinkPartner linkPartner) {
        // The method is synchronized so that indexOf and the add or set that follows act as one
        // step; otherwise two concurrent adds of equal partners could both miss and both append.
        int index = linkPartners.indexOf(linkPartner);
        if (index == -1) {
            linkPartners.add(linkPartner);
        } else {
            // An equal partner is replaced in place and keeps its position in the list.
            linkPartners.set(index, linkPartner);
        }
    }

    @Override
    public IParameterValue getParameterValue(String name) {
        return parameterValues.get(name);
    }

    @Override
    public void setParameterValues(Map<String, Object> values) {
        // The timestamp is read once, so every value stored by one call has the same timestamp.
        final long timestamp = System.currentTimeMillis();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            final Object value = entry.getValue();
            // This replaces any earlier value under this name. A null name makes ConcurrentHashMap
            // throw NullPointerException, which can happen after earlier entries of this call are
            // already stored.
            parameterValues.put(entry.getKey(), new IParameterValue() {
                @Override
                public Object getValue() {
                    return value;
                }

                @Override
                public long getTimestamp() {
                    return timestamp;
                }
            });
        }
    }

    @Override
    public String toString() {
        return "HMIPChannel [" + channelDescription + ", linkPartners=" + linkPartners + "]";
    }
}
