package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The stored configuration values (parameter name to value) of the channels of a
 * device: either the current values (as the device has them) or the pending ones
 * (still to be sent). Written with Kryo.
 */
public class PersistentDeviceConfiguration {

	/** The values by channel index. */
	private HashMap<Integer, HashMap<String, Object>> channelConfigurations = new HashMap<>();

	/**
	 * For Kryo.
	 */
	@SuppressWarnings("unused")
	private PersistentDeviceConfiguration() {
	}

	/**
	 * Creates an entry for every channel of the device.
	 *
	 * @param device
	 *            the device
	 * @param withDefaults
	 *            true (current configuration): the entries hold the defaults of
	 *            the channels' configuration parameters; false (pending
	 *            configuration): the entries are empty
	 */
	public PersistentDeviceConfiguration(ShareableHMIPDevice device, boolean withDefaults) {
		for (int i = 0; i < device.getChannelList().size(); i++) {
			if (withDefaults) {
				addChannelConfiguration(device, i);
			} else {
				channelConfigurations.put(i, new HashMap<String, Object>());
			}
		}
	}

	/**
	 * @param channelIndex
	 *            the channel index
	 * @return the values of the channel, wrapping the stored map: changes to it
	 *         change the stored values
	 * @throws InvalidChannelIndexException
	 *             if there is no entry for the channel
	 */
	public JsonObject getConfigurationValues(int channelIndex) throws InvalidChannelIndexException {
		return new JsonObject(getChannel(channelIndex));
	}

	/**
	 * Merges values into the entry of a channel.
	 *
	 * @param channelIndex
	 *            the channel index
	 * @param values
	 *            the values to add or replace
	 * @throws InvalidChannelIndexException
	 *             if there is no entry for the channel
	 */
	public void setConfigurationValues(int channelIndex, Map<String, Object> values)
			throws InvalidChannelIndexException {
		Map<String, Object> stored = getChannel(channelIndex);
		if (stored != values) {
			stored.putAll(values);
		}
	}

	/**
	 * Creates the entry of a channel, if it has none, holding the defaults of the
	 * channel's configuration parameters (those that have a default).
	 *
	 * @param device
	 *            the device
	 * @param channelIndex
	 *            the channel index
	 */
	public void addChannelConfiguration(ShareableHMIPDevice device, int channelIndex) {
		if (channelConfigurations.containsKey(channelIndex)) {
			return;
		}
		HashMap<String, Object> values = new HashMap<>();
		channelConfigurations.put(channelIndex, values);
		IChannel channel = device.getChannel(channelIndex);
		if (channel == null || channel.getChannelDescription() == null
				|| channel.getChannelDescription().getChannelTypeDescription() == null) {
			return;
		}
		ConfigurationDescription description = channel.getChannelDescription().getChannelTypeDescription()
				.getConfigurationDescription();
		if (description != null) {
			for (ConfigurationParameter parameter : description.getParameters()) {
				if (parameter.getDefaultValue() != null) {
					values.put(parameter.getName(), parameter.getDefaultValue());
				}
			}
		}
	}

	/**
	 * Removes a value from the entry of a channel.
	 *
	 * @param channelIndex
	 *            the channel index
	 * @param name
	 *            the parameter name
	 * @throws InvalidChannelIndexException
	 *             if there is no entry for the channel
	 */
	public void removeConfigurationValue(int channelIndex, String name) throws InvalidChannelIndexException {
		getChannel(channelIndex).remove(name);
	}

	private HashMap<String, Object> getChannel(int channelIndex) throws InvalidChannelIndexException {
		HashMap<String, Object> values = channelConfigurations.get(channelIndex);
		if (values == null) {
			throw new InvalidChannelIndexException(channelIndex);
		}
		return values;
	}
}
