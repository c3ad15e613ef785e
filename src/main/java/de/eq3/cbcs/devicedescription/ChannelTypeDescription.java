package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import de.eq3.cbcs.devicedescription.channelspecification.ConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The channel type of one channel of a device description: the channel type
 * definition loaded by {@link ChannelTypeReader}, with the device-specific
 * (deviant) parameter variants applied.
 */
public class ChannelTypeDescription {
	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(ChannelTypeDescription.class);

	private final ChannelType channelType;
	private final String version;
	private final ConfigurationDescription configurationDescription;
	private final StateDescription stateDescription;
	private final ConfigurationDescription linkConfigurationDescription;


	/**
	 * Resolves the parameters of the channel type definition of the given type
	 * and version. A deviant parameter replaces the parameter of the same ID
	 * in the definition, or is added if the definition has none.
	 *
	 * @param channelType
	 *            the channel type
	 * @param version
	 *            the version of the channel type definition
	 * @param deviantConfigurationParameters
	 *            the deviant configuration parameters
	 * @param deviantStateParameters
	 *            the deviant state parameters
	 * @param deviantLinkConfigurationParameters
	 *            the deviant link configuration parameters
	 */
	public ChannelTypeDescription(ChannelType channelType, String version,
					List<ParameterMapKey> deviantConfigurationParameters,
					List<ParameterMapKey> deviantStateParameters,
					List<ParameterMapKey> deviantLinkConfigurationParameters) {
		this.channelType = channelType;
		this.version = version;

		if (ChannelTypeReader.getParameterKeys(channelType, version, ChannelTypeReader.CONFIG) == null) {
			logger.warn("No channel type definition loaded for {} version {}", channelType, version);
		}

		Map<ParameterMapKey, ConfigurationParameter> configurationParameters = ConfigurationParameterFactory
						.getConfigurationParameterList();
		LinkedHashMap<String, ConfigurationParameter> config = resolve(ChannelTypeReader.CONFIG,
						deviantConfigurationParameters, configurationParameters);
		LinkedHashMap<String, StateParameter> state = resolve(ChannelTypeReader.STATE, deviantStateParameters,
						ConfigurationParameterFactory.getStateParameterList());
		LinkedHashMap<String, ConfigurationParameter> link = resolve(ChannelTypeReader.LINK,
						deviantLinkConfigurationParameters, configurationParameters);

		configurationDescription = config.isEmpty() ? null : new ConfigurationDescription(config);
		stateDescription = state.isEmpty() ? null : new StateDescription(state);
		linkConfigurationDescription = link.isEmpty() ? null : new ConfigurationDescription(link);
	}


	private <T> LinkedHashMap<String, T> resolve(String parameterType, List<ParameterMapKey> deviantKeys,
					Map<ParameterMapKey, T> catalogue) {
		List<ParameterMapKey> definedKeys = ChannelTypeReader.getParameterKeys(channelType, version, parameterType);
		List<ParameterMapKey> keys = new ArrayList<ParameterMapKey>(
						definedKeys != null ? definedKeys : Collections.<ParameterMapKey> emptyList());

		for (ParameterMapKey deviantKey : deviantKeys) {
			int i = 0;
			while (i < keys.size() && !Objects.equals(keys.get(i).getParameterID(), deviantKey.getParameterID())) {
				i++;
			}
			if (i < keys.size()) {
				keys.set(i, deviantKey);
			} else {
				keys.add(deviantKey);
			}
		}

		LinkedHashMap<String, T> parameters = new LinkedHashMap<String, T>();
		for (ParameterMapKey key : keys) {
			T parameter = catalogue.get(key);
			if (parameter == null) {
				logger.warn("Unknown {} parameter {} in channel type {} version {}", parameterType, key, channelType,
								version);
			} else {
				parameters.put(key.getParameterID(), parameter);
			}
		}
		return parameters;
	}


	/**
	 * @return the channel type
	 */
	public ChannelType getChannelType() {
		return channelType;
	}


	/**
	 * @return the version of the channel type definition
	 */
	public String getVersion() {
		return version;
	}


	/**
	 * @return the configuration parameters, or null if the channel has none
	 */
	public ConfigurationDescription getConfigurationDescription() {
		return configurationDescription;
	}


	/**
	 * @return the part the channel takes in a direct link
	 */
	public LinkRole getLinkRole() {
		return ChannelTypeReader.getLinkRole(channelType, version);
	}


	/**
	 * @return the link types a link of the channel can have
	 */
	public List<LinkType> getLinkTypes() {
		return ChannelTypeReader.getLinkTypes(channelType, version);
	}


	/**
	 * @return the state parameters, or null if the channel has none
	 */
	public StateDescription getStateDescription() {
		return stateDescription;
	}


	/**
	 * @return the link configuration parameters, or null if the channel has
	 *         none
	 */
	public ConfigurationDescription getLinkConfigurationDescription() {
		return linkConfigurationDescription;
	}


	@Override
	public String toString() {
		return channelType + " (version " + version + ")";
	}
}
