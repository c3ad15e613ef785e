package de.eq3.cbcs.devicedescription;

import java.util.List;

/**
 * The description of a device family: its device types, channels, internal
 * links and service parameters.
 */
public interface IDeviceDescription {

	/**
	 * @return the ID of the description, e.g. "PSM"
	 */
	String getId();

	/**
	 * @return the device family, e.g. "PSM" or "SD"
	 */
	String getType();

	/**
	 * @return the free-text description
	 */
	String getDescription();

	/**
	 * @return the version of the description
	 */
	int getVersion();

	/**
	 * @return the device types described
	 */
	List<DeviceType> getDeviceTypeList();

	/**
	 * Adds a device type and sets its back-reference to this description.
	 *
	 * @param deviceType
	 *            the device type to add
	 */
	void addDeviceType(DeviceType deviceType);

	/**
	 * @return the channel descriptions, in channel index order
	 */
	List<ChannelDescription> getChannelDescriptionList();

	/**
	 * @return the internal links between the channels
	 */
	List<InternalLinkDescription> getInternalLinkDescriptionList();

	/**
	 * @return the service parameters of the device
	 */
	ConfigurationDescription getServiceDescription();
}
