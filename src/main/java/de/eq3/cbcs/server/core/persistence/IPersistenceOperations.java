package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * The operations of a persistence back-end for access points, devices and their
 * (current and pending) device and link configurations.
 */
public interface IPersistenceOperations {

	/**
	 * Merges confirmed configuration values of a channel into the current
	 * configuration and drops the pending values they confirm.
	 *
	 * @param device
	 *            the device
	 * @param channelIndex
	 *            the channel index
	 * @param parameters
	 *            the confirmed values (only the changed ones)
	 */
	void saveDeviceConfiguration(ShareableHMIPDevice device, int channelIndex, Map<String, Object> parameters);

	/**
	 * Merges confirmed link configuration values into the current link
	 * configuration.
	 *
	 * @param device
	 *            the device
	 * @param channelIndex
	 *            the channel index
	 * @param deviceConfiguration
	 *            the persistent record of the device
	 * @param linkPartner
	 *            the link partner
	 * @param configParameters
	 *            the confirmed values
	 */
	void handleSaveDeviceLinkConfigurationCommand(ShareableHMIPDevice device, int channelIndex,
			PersistentDevice deviceConfiguration, LinkPartner linkPartner, Map<String, Object> configParameters);

	/**
	 * Merges configuration values that are still to be sent into the pending
	 * configuration of a channel.
	 *
	 * @param device
	 *            the device
	 * @param channelIndex
	 *            the channel index
	 * @param parameters
	 *            the pending values
	 * @param optimize
	 *            true to drop the pending values that equal the current ones
	 */
	void savePendingDeviceConfiguration(ShareableHMIPDevice device, int channelIndex, Map<String, Object> parameters,
			boolean optimize);

	/**
	 * @param device
	 *            the device
	 * @param channelIndex
	 *            the channel index
	 * @return the current configuration of the channel overlaid with its pending
	 *         values
	 */
	JsonObject handleGetDeviceConfigurationCommand(ShareableHMIPDevice device, int channelIndex);

	/**
	 * @param channelIndex
	 *            the channel index
	 * @param deviceConfiguration
	 *            the persistent record of the device
	 * @param linkPartner
	 *            the link partner
	 * @return the current link configuration overlaid with its pending values
	 */
	JsonObject handleGetDeviceLinkConfigurationCommand(int channelIndex, PersistentDevice deviceConfiguration,
			LinkPartner linkPartner);

	/**
	 * @param device
	 *            the device
	 * @param channelIndex
	 *            the channel index
	 * @return the pending configuration values of the channel
	 */
	JsonObject handleGetDevicePendingConfigurationCommand(ShareableHMIPDevice device, int channelIndex);

	/**
	 * Merges link configuration values that are still to be sent into the
	 * pending link configuration.
	 *
	 * @param device
	 *            the device
	 * @param channelIndex
	 *            the channel index
	 * @param deviceConfiguration
	 *            the persistent record of the device
	 * @param linkPartner
	 *            the link partner
	 * @param configParameters
	 *            the pending values
	 * @param optimize
	 *            true to drop the pending values that equal the current ones
	 */
	void handleSaveDeviceLinkPendingConfigurationCommand(ShareableHMIPDevice device, int channelIndex,
			PersistentDevice deviceConfiguration, LinkPartner linkPartner, Map<String, Object> configParameters,
			boolean optimize);

	/**
	 * Adds (or replaces) the current link configuration of a link.
	 *
	 * @param device
	 *            the device
	 * @param channelIndex
	 *            the channel index
	 * @param deviceConfiguration
	 *            the persistent record of the device
	 * @param linkPartner
	 *            the link partner
	 */
	void handleAddDeviceLinkCommand(ShareableHMIPDevice device, int channelIndex, PersistentDevice deviceConfiguration,
			LinkPartner linkPartner);

	/**
	 * Removes the current link configuration of a link.
	 *
	 * @param channelIndex
	 *            the channel index
	 * @param deviceConfiguration
	 *            the persistent record of the device
	 * @param linkPartner
	 *            the link partner
	 */
	void handleRemoveDeviceLinkCommand(int channelIndex, PersistentDevice deviceConfiguration,
			LinkPartner linkPartner);

	/**
	 * Sets the listener mode of the device from BURST_RX and PERMANENT_FULL_RX.
	 *
	 * @param device
	 *            the device
	 * @param values
	 *            the configuration values of the maintenance channel
	 * @param notify
	 *            true to tell the backend
	 */
	void updateListenerModeByParameter(HMIPDevice device, Map<String, Object> values, boolean notify);

	/**
	 * @param device
	 *            the device
	 * @return the persistent record of the device; a new one if none is stored
	 */
	PersistentDevice loadSpecificDevice(ShareableHMIPDevice device);

	/**
	 * @param device
	 *            the device
	 * @param fetchConfigOnly
	 *            true if only the configuration is wanted
	 * @return the persistent record of the device; a new one if none is stored
	 */
	PersistentDevice loadSpecificDevice(ShareableHMIPDevice device, boolean fetchConfigOnly);

	/**
	 * Stores the persistent record of a device.
	 *
	 * @param device
	 *            the record
	 */
	void saveDevice(PersistentDevice device);

	/**
	 * Stores the access point black list.
	 */
	void saveAccessPointBlackList();

	/**
	 * Loads all stored access points into the access point and router maps.
	 */
	void loadAllAccessPoints();

	/**
	 * Loads one access point and its devices.
	 *
	 * @param accessPointId
	 *            the access point id
	 * @return the number of loaded access points and devices
	 */
	int loadAccessPointWithDevices(String accessPointId);

	/**
	 * Loads all stored devices into the device map and their access points.
	 */
	void loadAllDevices();

	/**
	 * Stores the network key exchange data of an access point.
	 *
	 * @param accessPointId
	 *            the access point id
	 * @param keyExchangeDTO
	 *            the data
	 */
	void saveNetworkKeyExchangeData(String accessPointId, AccessPointNetworkKeyExchangeDTO keyExchangeDTO);

	/**
	 * @param accessPointId
	 *            the access point id
	 * @return the stored network key exchange data; empty if none is stored
	 */
	AccessPointNetworkKeyExchangeDTO loadNetworkKeyExchangeData(String accessPointId);
}
