package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.LinkPartner;

import java.util.HashMap;
import java.util.Map;

/**
 * The stored configuration values of one link of a channel, current or pending.
 * Two link configurations are equal when they belong to the same channel index
 * and link partner (device id and channel index). Written with Kryo.
 */
public class PersistentDeviceLinkConfiguration {

	private int channelIndex;
	private String linkPartnerId;
	private int linkPartnerChannelIndex;
	private HashMap<String, Object> configurationValues = new HashMap<>();

	/**
	 * For Kryo.
	 */
	@SuppressWarnings("unused")
	private PersistentDeviceLinkConfiguration() {
	}

	/**
	 * @param channel
	 *            the channel of the link; may be null
	 * @param channelIndex
	 *            the channel index
	 * @param linkPartner
	 *            the link partner
	 * @param current
	 *            true for a current configuration, which starts with the
	 *            defaults of the channel's link parameters; false for a
	 *            pending one, which starts empty
	 */
	public PersistentDeviceLinkConfiguration(IChannel channel, int channelIndex, LinkPartner linkPartner,
			boolean current) {
		this.channelIndex = channelIndex;
		this.linkPartnerId = linkPartner.getLinkPartnerID();
		this.linkPartnerChannelIndex = linkPartner.getChannelIndex();
		if (current && channel != null && channel.getChannelDescription() != null
				&& channel.getChannelDescription().getChannelTypeDescription() != null) {
			ConfigurationDescription description = channel.getChannelDescription().getChannelTypeDescription()
					.getLinkConfigurationDescription();
			if (description != null) {
				for (ConfigurationParameter parameter : description.getParameters()) {
					if (parameter.getDefaultValue() != null) {
						configurationValues.put(parameter.getName(), parameter.getDefaultValue());
					}
				}
			}
		}
	}

	/**
	 * @return the stored values (the map itself)
	 */
	public Map<String, Object> getConfigurationValues() {
		return configurationValues;
	}

	/**
	 * Merges values into the stored ones.
	 *
	 * @param values
	 *            the values to add or replace
	 */
	public void setConfigurationValues(Map<String, Object> values) {
		if (values != configurationValues) {
			configurationValues.putAll(values);
		}
	}

	/**
	 * @param name
	 *            the parameter name of the value to remove
	 */
	public void removeConfigurationValue(String name) {
		configurationValues.remove(name);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PersistentDeviceLinkConfiguration)) {
			return false;
		}
		PersistentDeviceLinkConfiguration other = (PersistentDeviceLinkConfiguration) obj;
		return channelIndex == other.channelIndex && linkPartnerChannelIndex == other.linkPartnerChannelIndex
				&& (linkPartnerId == null ? other.linkPartnerId == null : linkPartnerId.equals(other.linkPartnerId));
	}

	@Override
	public int hashCode() {
		return (31 * channelIndex + linkPartnerChannelIndex) * 31 + (linkPartnerId == null ? 0 : linkPartnerId.hashCode());
	}
}
