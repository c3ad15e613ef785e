package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.util.EQ3LoggerFactory;

import java.util.List;

/**
 * The description of a HmIP device family, as read from a device description
 * file.
 */
public class HMIPDeviceDescription implements IDeviceDescription {
	private final List<ChannelDescription> channelDescriptionList;
	private final List<DeviceType> deviceTypeList;
	private final int version;
	private final String id;
	private final String type;
	private final String description;
	private final List<InternalLinkDescription> internalLinkDescriptionList;
	private final ConfigurationDescription serviceDescription;


	/**
	 * Creates the description and sets the back-reference of each device type
	 * to it.
	 *
	 * @param channelDescriptionList
	 *            the channels, in index order
	 * @param deviceTypeList
	 *            the device types
	 * @param version
	 *            the version of the description
	 * @param id
	 *            the ID of the description
	 * @param type
	 *            the device family
	 * @param description
	 *            the free-text description
	 * @param internalLinkDescriptionList
	 *            the internal links
	 * @param serviceDescription
	 *            the service parameters
	 */
	public HMIPDeviceDescription(List<ChannelDescription> channelDescriptionList, List<DeviceType> deviceTypeList,
					Integer version, String id, String type, String description,
					List<InternalLinkDescription> internalLinkDescriptionList,
					ConfigurationDescription serviceDescription) {
		this.channelDescriptionList = channelDescriptionList;
		this.deviceTypeList = deviceTypeList;
		this.version = version;
		this.id = id;
		this.type = type;
		this.description = description;
		this.internalLinkDescriptionList = internalLinkDescriptionList;
		this.serviceDescription = serviceDescription;

		for (DeviceType deviceType : deviceTypeList) {
			deviceType.setDeviceDescription(this);
		}
		EQ3LoggerFactory.getLogger(HMIPDeviceDescription.class).debug("Device description {}: {}", id, deviceTypeList);
	}


	@Override
	public String getId() {
		return id;
	}


	@Override
	public String getType() {
		return type;
	}


	@Override
	public String getDescription() {
		return description;
	}


	@Override
	public int getVersion() {
		return version;
	}


	@Override
	public List<DeviceType> getDeviceTypeList() {
		return deviceTypeList;
	}


	@Override
	public void addDeviceType(DeviceType deviceType) {
		deviceType.setDeviceDescription(this);
		deviceTypeList.add(deviceType);
	}


	@Override
	public List<ChannelDescription> getChannelDescriptionList() {
		return channelDescriptionList;
	}


	@Override
	public List<InternalLinkDescription> getInternalLinkDescriptionList() {
		return internalLinkDescriptionList;
	}


	@Override
	public ConfigurationDescription getServiceDescription() {
		return serviceDescription;
	}


	@Override
	public String toString() {
		return "HMIPDeviceDescription [id=" + id + ", type=" + type + ", version=" + version + ", deviceTypes="
						+ deviceTypeList + ", channels=" + channelDescriptionList.size() + "]";
	}
}
