package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for specific Persistency verticles.
 */
public abstract class AbstractPersistency extends AbstractVerticle implements IPersistenceOperations {

	/**
	 * The class's logger.
	 */
	protected static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AbstractPersistency.class);

	/**
	 * @param device
	 *            The database side device
	 * @param channelIndex
	 *            The channel index to save
	 * @param parameters
	 *            The configuration parameters
	 * 
	 * @see IPersistenceOperations#saveDeviceConfiguration(ShareableHMIPDevice,
	 *      int, Map)
	 */
	@Override
	public void saveDeviceConfiguration(ShareableHMIPDevice device, int channelIndex, Map<String, Object> parameters) {
		PersistentDevice deviceConfiguration = loadSpecificDevice(device);

		// update current configuration
		PersistentDeviceConfiguration currentConfiguration = deviceConfiguration.getConfiguration();
		try {
			// A channel missing from the stored configuration is created, then written again. A
			// second failure is swallowed, and the values are then not stored.
			currentConfiguration.setConfigurationValues(channelIndex, parameters);
		} catch (InvalidChannelIndexException e) {
			// generate
			currentConfiguration.addChannelConfiguration(device, channelIndex);
			try {
				currentConfiguration.setConfigurationValues(channelIndex, parameters);
			} catch (InvalidChannelIndexException e1) {
				// this shouldn't happen
			}
		}

		// cleanup pending configuration
		PersistentDeviceConfiguration pendingConfiguration = deviceConfiguration.getPendingConfiguration();

		boolean configPending = false;
		if (pendingConfiguration != null) {
			// With no pending configuration nothing can be pending, and the flag is cleared.
			configPending = cleanupPendingDeviceConfiguration(currentConfiguration, pendingConfiguration,
					device.getChannelList().size(), device);
		}

		// The flag is set before the device is copied into the persistent record, so the saved
		// record carries it.
		device.setDeviceConfigPending(configPending);
		deviceConfiguration.setDevice(device);

		// save persistent device
		saveDevice(deviceConfiguration);
	}

	/**
	 * Saves the device link configuration for device 'device' to database. The
	 * configuration is derived and might have to be merged into the current
	 * configuration.
	 * 
	 * @param device
	 *            The device
	 * @param channelIndex
	 *            The channel index in device to persist configuration for
	 * @param deviceConfiguration
	 *            The persistent device configuration
	 * @param linkPartner
	 *            The address of the new link partner
	 * @param configParameters
	 *            The configuration parameters
	 * 
	 * @see IPersistenceOperations#handleSaveDeviceLinkConfigurationCommand(ShareableHMIPDevice,
	 *      int, PersistentDevice, LinkPartner, Map)
	 */
	@Override
	public void handleSaveDeviceLinkConfigurationCommand(ShareableHMIPDevice device, int channelIndex,
			PersistentDevice deviceConfiguration, LinkPartner linkPartner, Map<String, Object> configParameters) {
		PersistentDeviceLinkConfiguration oldLinkConfiguration = deviceConfiguration
				.getLinkConfiguration(channelIndex, linkPartner);

		// if configuration doesn't exist before, manually create it
		if (oldLinkConfiguration == null) {
			logger.trace("SYSTEM: link configuration doesn't exist in persistence before, created it");
			// The new active link configuration is flagged true. Pending ones are created with
			// false.
			oldLinkConfiguration = new PersistentDeviceLinkConfiguration(device.getChannel(channelIndex), channelIndex,
					linkPartner, true);
			deviceConfiguration.getLinkConfigurations().add(oldLinkConfiguration);
		}
		oldLinkConfiguration.setConfigurationValues(configParameters);
		PersistentDeviceLinkConfiguration pendingConfiguration = deviceConfiguration
				.getPendingLinkConfiguration(channelIndex, linkPartner);

		// while configuring the link state won't be Established
		// get now
		IChannel channel = device.getChannel(channelIndex);
		int index = channel.getLinkPartners().indexOf(linkPartner);
		// The channel's own LinkPartner instance is used from here on, so the state read and
		// changed below is the device's live state rather than that of the argument.
		linkPartner = channel.getLinkPartners().get(index);
		// A partner still to be added keeps its pending link values untouched. Only the device's
		// link-pending flag is recomputed.
		if (linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED) {
			device.updateLinkConfigPending();
			deviceConfiguration.setDevice(device);
		} else {

			// cleanup pending link configuration
			boolean configPending = cleanupPendingLinkConfiguration(oldLinkConfiguration, pendingConfiguration);

			// no need to store it, its already the one active
			if (!configPending) {

				// State must be set to established
				// migth be TO_BE_CONFIGURED
				if (linkPartner.getState() == LinkState.TO_BE_CONFIGURED) {
					linkPartner.setState(LinkState.ESTABLISHED);
					channel.getLinkPartners().set(index, linkPartner);
				}

				device.updateLinkConfigPending();
				deviceConfiguration.setDevice(device);
			}
		}
		saveDevice(deviceConfiguration);
	}

	/**
	 * @param device
	 *            The database side device
	 * @param channelIndex
	 *            The channel index to save
	 * @param parameters
	 *            The pending configuration parameters
	 * @param optimize
	 *            <code>true</code> if interface may be optimized. Else
	 *            <code>false</code>
	 * 
	 * @see IPersistenceOperations#savePendingDeviceConfiguration(ShareableHMIPDevice,
	 *      int, Map, boolean)
	 */
	@Override
	public void savePendingDeviceConfiguration(ShareableHMIPDevice device, int channelIndex,
			Map<String, Object> parameters, boolean optimize) {

		// get old values;
		PersistentDevice deviceConfiguration = loadSpecificDevice(device);
		PersistentDeviceConfiguration currentConfiguration = deviceConfiguration.getConfiguration();
		PersistentDeviceConfiguration pendingConfiguration = deviceConfiguration.getPendingConfiguration();
		if (pendingConfiguration == null) {
			pendingConfiguration = new PersistentDeviceConfiguration(device, false);
			deviceConfiguration.setPendingConfiguration(pendingConfiguration);
		}

		// in case current configuration may not exist -> add it
		try {
			// This guarantees that the current configuration has an entry for the channel before
			// pending values are compared against it.
			currentConfiguration.getConfigurationValues(channelIndex);
		} catch (InvalidChannelIndexException e) {
			currentConfiguration.addChannelConfiguration(device, channelIndex);
		}

		// store parameters to config
		try {
			// Pending values are stored before optimization, so the cleanup below can strip the
			// ones already active.
			pendingConfiguration.setConfigurationValues(channelIndex, parameters);
		} catch (InvalidChannelIndexException e) {
			// generate
			pendingConfiguration.addChannelConfiguration(device, channelIndex);
			try {
				pendingConfiguration.setConfigurationValues(channelIndex, parameters);
			} catch (InvalidChannelIndexException e1) {
				// this shouldnt happen
			}
		}

		// Without optimize, every given value stays pending and no notification is sent.
		if (optimize) {
			// remove from pending all values, equal to the current
			// check if there are still some pending values != the current
			// value-> confirm pending
			boolean configPending = false;
			boolean oldConfigPending = device.isDeviceConfigPending();
			configPending = cleanupPendingDeviceConfiguration(currentConfiguration, pendingConfiguration,
					device.getChannelList().size(), device);

			device.setDeviceConfigPending(configPending);

			// The notification fires only when the device pending flag flips. Its payload carries
			// the combined transmission-pending state, which also covers link configurations.
			if (oldConfigPending != configPending) {
				DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
						device.getAccessPoint().getID(), device.getID(), "event", -1,
						BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
						(device.isAnyConfigurationTransmissionPending()));
				// publish reaches every handler registered on the address.
				vertx.eventBus().publish("backend.notification.hmip",
						configPendingDTO.toJson());

				VertxNotificationUtil.createAndSendConfigPending(vertx, device);
			}
		}
		// The device is stored back whether or not optimization ran.
		deviceConfiguration.setDevice(device);

		saveDevice(deviceConfiguration);
	}

	/**
	 * @param device
	 *            the db side device
	 * @param channelIndex
	 *            The channel index to get values for
	 * @return The calculated configuration
	 * 
	 * @see IPersistenceOperations#handleGetDeviceConfigurationCommand(ShareableHMIPDevice,
	 *      int)
	 */
	@Override
	public JsonObject handleGetDeviceConfigurationCommand(ShareableHMIPDevice device, int channelIndex) {
		PersistentDevice deviceConfiguration = loadSpecificDevice(device);
		return processDeviceConfigurationCommand(device, channelIndex, deviceConfiguration);
	}

	/**
	 * Processes the device configuration
	 * 
	 * @param device
	 *            the device
	 * @param channelIndex
	 *            The channel index to process the configuration for
	 * @param deviceConfiguration
	 *            The persistent device configuration
	 * @return The calculated configuration parameters
	 */
	protected JsonObject processDeviceConfigurationCommand(ShareableHMIPDevice device, int channelIndex,
			PersistentDevice deviceConfiguration) {
		JsonObject outputParameters = new JsonObject();
		JsonObject parameters;
		try {
			parameters = deviceConfiguration.getConfiguration().getConfigurationValues(channelIndex);

		} catch (InvalidChannelIndexException e) {
			// The added channel entry lives only in this loaded record. Nothing is saved here.
			deviceConfiguration.getConfiguration().addChannelConfiguration(device, channelIndex);
			try {
				// load again after the channel configuration has been added
				parameters = deviceConfiguration.getConfiguration().getConfigurationValues(channelIndex);
			} catch (InvalidChannelIndexException e1) {
				parameters = new JsonObject();
			}
		}

		// deep copy
		for (String name : parameters.fieldNames()) {
			outputParameters.put(name, parameters.getValue(name));
		}

		// Add the pending configurations
		PersistentDeviceConfiguration pendingConfiguration = deviceConfiguration.getPendingConfiguration();
		if (pendingConfiguration != null) {
			JsonObject pendingParameters;
			try {
				pendingParameters = pendingConfiguration.getConfigurationValues(channelIndex);
			} catch (InvalidChannelIndexException e) {
				pendingParameters = new JsonObject();
			}
			// A pending channel entry may be null, and then only current values are returned.
			if (pendingParameters != null) {
				for (String name : pendingParameters.fieldNames()) {
					outputParameters.put(name, pendingParameters.getValue(name));
				}
			}
		}
		return outputParameters;
	}

	/**
	 * Gets the persistent link configuration for a given channel index
	 * of device 'device'
	 * 
	 * @param channelIndex
	 *            The channel index
	 * @param deviceConfiguration
	 *            The configuration
	 * @param linkPartner
	 *            The link partner
	 * @return The configuration
	 * 
	 * @see IPersistenceOperations#handleGetDeviceLinkConfigurationCommand(int,
	 *      PersistentDevice ,LinkPartner)
	 */
	@Override
	public JsonObject handleGetDeviceLinkConfigurationCommand(int channelIndex, PersistentDevice deviceConfiguration,
			LinkPartner linkPartner) {
		PersistentDeviceLinkConfiguration oldLinkConfiguration = deviceConfiguration
				.getLinkConfiguration(channelIndex, linkPartner);

		JsonObject outputParameters = new JsonObject();
		// Without an active link configuration the result is empty, even if pending link values
		// exist.
		if (oldLinkConfiguration != null) {
			Map<String, Object> parameters = oldLinkConfiguration.getConfigurationValues();
			

			// deep copy
			for (String name : parameters.keySet()) {
				outputParameters.put(name, parameters.get(name));
			}

			// Append pending parameters
			PersistentDeviceLinkConfiguration pendingLinkConfiguration = deviceConfiguration
					.getPendingLinkConfiguration(channelIndex, linkPartner);
			if (pendingLinkConfiguration != null) {
				Map<String, Object> pendingConfig = pendingLinkConfiguration.getConfigurationValues();
				for (String name : pendingConfig.keySet()) {
					outputParameters.put(name, pendingConfig.get(name));
				}
			}
		}

		return outputParameters;
	}

	/**
	 * Returns the pending configuration of persistent device 'device'
	 * 
	 * @param device
	 *            The device
	 * @param channelIndex
	 *            The channel index to get values for
	 * @return The pending configuration of persistent device 'device'
	 * 
	 * @see IPersistenceOperations#handleGetDevicePendingConfigurationCommand(ShareableHMIPDevice,
	 *      int)
	 */
	@Override
	public JsonObject handleGetDevicePendingConfigurationCommand(ShareableHMIPDevice device, int channelIndex) {
		PersistentDevice deviceConfiguration = loadSpecificDevice(device);
		PersistentDeviceConfiguration pendingConfiguration = deviceConfiguration.getPendingConfiguration();
		if (pendingConfiguration == null) {
			// The new pending configuration is attached to the loaded record but not saved.
			pendingConfiguration = new PersistentDeviceConfiguration(device, false);
			deviceConfiguration.setPendingConfiguration(pendingConfiguration);

		}
		JsonObject parameters;
		try {
			// may be null
			parameters = pendingConfiguration.getConfigurationValues(channelIndex);

		} catch (InvalidChannelIndexException e) {
			parameters = new JsonObject();
		}

		if (logger.isTraceEnabled()) {
			logger.trace(
					"SYSTEM: read persistent pending device configuration " + device.getID() + ":" + channelIndex + " "
							+ parameters);
		}
		// This may be null when the pending channel entry holds no values.
		return parameters;
	}

	/**
	 * 
	 * @param device
	 *            the savable hmip device
	 * @param channelIndex
	 *            channel index
	 * @param deviceConfiguration
	 *            the device configuration
	 * @param linkPartner
	 *            the link partner
	 * @param configParameters
	 *            the config parameters
	 * @param optimize
	 *            <code>true</code> if optimization should be performed
	 * @see IPersistenceOperations#handleSaveDeviceLinkPendingConfigurationCommand(ShareableHMIPDevice,
	 *      int, PersistentDevice, LinkPartner, Map, boolean)
	 */
	@Override
	public void handleSaveDeviceLinkPendingConfigurationCommand(ShareableHMIPDevice device, int channelIndex,
			PersistentDevice deviceConfiguration, LinkPartner linkPartner, Map<String, Object> configParameters,
			boolean optimize) {

		PersistentDeviceLinkConfiguration pendingLinkConfiguration = deviceConfiguration
				.getPendingLinkConfiguration(channelIndex, linkPartner);

		// create new one if not existing
		if (pendingLinkConfiguration == null) {
			// This is created on first use and appended to the device's pending link list.
			pendingLinkConfiguration = new PersistentDeviceLinkConfiguration(device.getChannel(channelIndex),
					channelIndex, linkPartner, false);

			deviceConfiguration.getPendingLinkConfigurations().add(pendingLinkConfiguration);
		}
		pendingLinkConfiguration.setConfigurationValues(configParameters);

		if (optimize) {
			// This is read before cleanup, so the comparison below sees whether cleanup or the
			// link state change flipped the overall pending state.
			boolean oldConfigPending = device.isAnyConfigurationTransmissionPending();
			PersistentDeviceLinkConfiguration oldLinkConfiguration = deviceConfiguration
					.getLinkConfiguration(channelIndex, linkPartner);

			// cleanup the pending configuration
			boolean configPending = cleanupPendingLinkConfiguration(oldLinkConfiguration, pendingLinkConfiguration);

			// no need to store it, its already the one active
			if (!configPending) {

				// get the current link partner from the channel
				IChannel channel = device.getChannel(channelIndex);
				int index = channel.getLinkPartners().indexOf(linkPartner);
				linkPartner = channel.getLinkPartners().get(index);

				// State must be set to established
				if (linkPartner.getState() == LinkState.TO_BE_CONFIGURED
						|| linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED) {
					linkPartner.setState(LinkState.ESTABLISHED);
					channel.getLinkPartners().set(index, linkPartner);
				}

				device.updateLinkConfigPending();
				deviceConfiguration.setDevice(device);
			}

			if (oldConfigPending != device.isAnyConfigurationTransmissionPending()) {
				DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
						device.getAccessPoint().getID(), device.getID(), "event", -1,
						BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
						(device.isAnyConfigurationTransmissionPending()));
				vertx.eventBus().publish("backend.notification.hmip",
						configPendingDTO.toJson());
				VertxNotificationUtil.createAndSendConfigPending(vertx, device);
			}

		}
		saveDevice(deviceConfiguration);
	}

	/**
	 * Adds the derived link to the persistent configuration
	 * 
	 * @param device
	 *            The device
	 * @param channelIndex
	 *            The channel index
	 * @param deviceConfiguration
	 *            The configuration
	 * @param linkPartner
	 *            The link partner
	 * 
	 * @see IPersistenceOperations#handleAddDeviceLinkCommand(ShareableHMIPDevice,
	 *      int, PersistentDevice, LinkPartner)
	 */
	@Override
	public void handleAddDeviceLinkCommand(ShareableHMIPDevice device, int channelIndex,
			PersistentDevice deviceConfiguration, LinkPartner linkPartner) {
		IChannel channel = device.getChannel(channelIndex);

		// Replace possible old link config
		PersistentDeviceLinkConfiguration newLinkConfiguration = new PersistentDeviceLinkConfiguration(channel,
				channelIndex, linkPartner, true);
		// An existing entry equal to the new one is replaced rather than added a second time. Its
		// stored values are discarded, since the new configuration starts fresh.
		int index = deviceConfiguration.getLinkConfigurations().indexOf(newLinkConfiguration);
		if (index >= 0) {
			deviceConfiguration.getLinkConfigurations().set(index, newLinkConfiguration);
		} else {
			deviceConfiguration.getLinkConfigurations().add(newLinkConfiguration);
		}
		saveDevice(deviceConfiguration);
	}

	/**
	 * removes the given link configuration from the persistent config
	 * 
	 * @param channelIndex
	 *            channel index
	 * @param deviceConfiguration
	 *            persistent config of the device
	 * @param linkPartner
	 *            link partner to be removed
	 * 
	 * @see IPersistenceOperations#handleRemoveDeviceLinkCommand(int,
	 *      PersistentDevice, LinkPartner)
	 */
	@Override
	public void handleRemoveDeviceLinkCommand(int channelIndex, PersistentDevice deviceConfiguration,
			LinkPartner linkPartner) {

		// Drop possible old link config
		PersistentDeviceLinkConfiguration removeLinkConfiguration = deviceConfiguration
				.getLinkConfiguration(channelIndex, linkPartner);
		// This drops only the active link configuration. Pending link values for the partner are
		// left as they are.
		deviceConfiguration.getLinkConfigurations().remove(removeLinkConfiguration);
		saveDevice(deviceConfiguration);
	}

	/**
	 * Updates the listener mode of the device from the BURST_RX and
	 * PERMANENT_FULL_RX parameters.
	 * 
	 * @param device
	 *            the device to update
	 * @param values
	 *            the config parameters that have been newly set
	 * @param notify
	 *            <code>true</code> if backend should be notified about listener
	 *            mode update
	 * 
	 * @see IPersistenceOperations#updateListenerModeByParameter(HMIPDevice,
	 *      Map, boolean)
	 */
	@Override
	public void updateListenerModeByParameter(HMIPDevice device, Map<String, Object> values, boolean notify) {

		Object burstRx = null;
		Object permanentFullRx = null;

		if (values.containsKey("BURST_RX")) {
			burstRx = values.get("BURST_RX");
		}

		if (values.containsKey("PERMANENT_FULL_RX")) {
			permanentFullRx = values.get("PERMANENT_FULL_RX");
		}

		// Get the current Listener mode of the database
		ListenerMode listenerMode = device.getInclusionListenerMode();

		// Listenermode from database + parameters from parameter conversion
		// lead to new listenerStatus -> database.
		switch (listenerMode) {
		case CYCLIC_LISTENER:
		case EVENT_LISTENER:
		case EVENT_LISTENER_WITH_POWER_SAVE:
			// Answer from device (if permanent rxmode)
			if (permanentFullRx != null && Boolean.TRUE.equals(permanentFullRx)) {
				listenerMode = ListenerMode.PERMANENT_LISTENER;
			}
			break;
		case TRIPLE_BURST_LISTENER:
		case CYCLIC_AND_TRIPLE_BURST_LISTENER:
		case SINGLE_BURST_LISTENER:
		case CYCLIC_AND_SINGLE_BURST_LISTENER:
			// Answer from device (if permanent rxmode)
			if (burstRx != null && Boolean.FALSE.equals(burstRx)) {
				listenerMode = ListenerMode.PERMANENT_LISTENER;
			}
			break;
		default:
			break;
		}

		// This is written even when no case changed the mode.
		device.setListenerMode(listenerMode);

		if (notify) {
			DeviceCommandDTO deviceCommand = new DeviceCommandDTO(device.getAccessPoint().getID(), device.getID(),
					"LISTENER_MODE", -1, BackendCommandType.DEVICE_LISTENER_MODE_UPDATE);
			// send delivers to a single handler on the address, unlike the publish used for
			// pending notifications.
			vertx.eventBus().send("backend.command.hmip", deviceCommand.toJson());
		}
	}

	/**
	 * @param currentConfiguration
	 *            the current configuration
	 * @param pendingConfiguration
	 *            the pending cfg
	 * @param numberOfChannels
	 *            the number of channels
	 * @param device
	 *            The device. Used to fire a change listener mode notification
	 * @return <code>true</code> if configuration values are still pending
	 */
	private boolean cleanupPendingDeviceConfiguration(PersistentDeviceConfiguration currentConfiguration,
			PersistentDeviceConfiguration pendingConfiguration, int numberOfChannels, ShareableHMIPDevice device) {
		Map<String, Object> listenerModeParameters = new HashMap<String, Object>();
		boolean configPending = false;
		// Channels 0 to numberOfChannels-1 are checked. A channel missing on either side is
		// treated as empty.
		for (int i = 0; i < numberOfChannels; i++) {
			JsonObject currentConfig;
			try {
				currentConfig = currentConfiguration.getConfigurationValues(i);
			} catch (InvalidChannelIndexException e) {
				currentConfig = new JsonObject();
			}
			JsonObject pendingConfig;
			try {
				pendingConfig = pendingConfiguration.getConfigurationValues(i);
			} catch (InvalidChannelIndexException e) {
				pendingConfig = new JsonObject();
			}
			// Channels without pending values need no comparison.
			if (pendingConfig != null && pendingConfig.size() != 0) {
				// Only names present in the current configuration are compared. A pending name
				// with no current counterpart is neither removed nor counted as pending.
				for (String name : currentConfig.fieldNames()) {
					// check the values. If differing, keep
					Object currentValue = currentConfig.getValue(name);
					Object pendingValue = pendingConfig.getValue(name);
					if (pendingValue == null) {
						continue;
					}
					// An equal value is dropped from the pending set, since the device already
					// holds it.
					if (currentValue.equals(pendingValue)) {
						try {
							pendingConfiguration.removeConfigurationValue(i, name);
						} catch (InvalidChannelIndexException e) {
						}
						// если в канале 0 есть параметры listening mode - то
						// сохранить для последующей обработки
						if (i == 0 && (name.equals("BURST_RX")
								|| name.equals("PERMANENT_FULL_RX"))) {
							// Only channel 0 values that already match the current configuration
							// are collected. They are applied once after the loop, with notify
							// set, so a listener mode update command goes out.
							listenerModeParameters.put(name, currentValue);
						}
						// equals
					} else {
						if (currentValue instanceof Number && pendingValue instanceof Number) {
							// Equal numbers of different boxed types still count as equal here.
							// For example, current Integer 5 and pending Double 5.0 fail equals()
							// but both give 5.0, so the pending value is removed; 5 against 6
							// keeps it pending. This branch never records listener-mode
							// parameters.
							if (((Number) currentValue).doubleValue() == ((Number) pendingValue).doubleValue()) {
								try {
									pendingConfiguration.removeConfigurationValue(i, name);
								} catch (InvalidChannelIndexException e) {
								}
							} else {
								// different
								configPending = true;
							}
						} else {
							configPending = true;
						}
					}
				}
			}
		}

		if (listenerModeParameters.size() > 0) {
			updateListenerModeByParameter(device, listenerModeParameters, true);
		}
		return configPending;
	}

	/**
	 * cleanup the pending link configuration
	 * 
	 * @param currentLinkConfiguration
	 *            the current link cfg
	 * @param pendingConfiguration
	 *            the pending link cfg (may be <code>null</code>)
	 * @return <code>true</code> if pending link configuration
	 */
	private boolean cleanupPendingLinkConfiguration(PersistentDeviceLinkConfiguration currentLinkConfiguration,
			PersistentDeviceLinkConfiguration pendingConfiguration) {
		// With no active link configuration there is nothing to compare against, so the link
		// counts as pending.
		if (currentLinkConfiguration == null) {
			return true;
		}

		Map<String, Object> currentConfig = currentLinkConfiguration.getConfigurationValues();

		boolean configPending = false;
		if (pendingConfiguration != null) {
			Map<String, Object> pendingConfig = pendingConfiguration.getConfigurationValues();
			for (String name : currentConfig.keySet()) {
				// check the values. If differing, keep
				Object currentValue = currentConfig.get(name);
				Object pendingValue = pendingConfig.get(name);
				// Names with no pending value are skipped. Matching values are dropped, so only
				// real differences stay pending.
				if (pendingValue != null) {
					if (currentValue.equals(pendingValue)) {
						pendingConfiguration.removeConfigurationValue(name);
					} else {
						configPending = true;
					}
				}
			}
		}
		return configPending;
	}

	protected void addAccessPointToRouterMap(ShareableHMIPAccessPoint deserizedAccessPoint) {

		// This maps each access point or router ID to its master access point ID, shared within
		// this Vert.x instance.
		LocalMap<String, String> routerToMasterAccessPointMap = vertx.sharedData()
				.getLocalMap("devicemanagement.hmip.accesspoints.router");
		// cache the routers

		if (deserizedAccessPoint.hasMaster()) {
			// the router is a slave
			routerToMasterAccessPointMap.put(deserizedAccessPoint.getID(), deserizedAccessPoint.getMasterId());
		} else {
			// the router is master
			routerToMasterAccessPointMap.put(deserizedAccessPoint.getID(), deserizedAccessPoint.getID());
		}

		// Every router listed by this access point maps to this access point. A later put for the
		// same ID overwrites an earlier one.
		if (deserizedAccessPoint.getRouterIds() != null) {
			for (int i = 0; i < deserizedAccessPoint.getRouterIds().length; i++) {
				// Cache them in our hashMap with his master
				routerToMasterAccessPointMap.put(deserizedAccessPoint.getRouterIds()[i],
						deserizedAccessPoint.getID());
			}
		}

	}
}
