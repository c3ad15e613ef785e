package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The persisted record of one device: the device itself, its current and pending
 * device configuration and its current and pending link configurations. Written
 * with Kryo.
 */
public class PersistentDevice {

	private ShareableHMIPDevice device;
	private PersistentDeviceConfiguration configuration;
	private PersistentDeviceConfiguration pendingConfiguration;
	private ArrayList<PersistentDeviceLinkConfiguration> linkConfigurations = new ArrayList<>();
	private ArrayList<PersistentDeviceLinkConfiguration> pendingLinkConfigurations = new ArrayList<>();

	/**
	 * For Kryo and subclasses.
	 */
	protected PersistentDevice() {
	}

	/**
	 * Creates the record of a device that has none yet: the current configuration
	 * holds the defaults, the pending one is empty, there are no link
	 * configurations.
	 *
	 * @param device
	 *            the device
	 */
	public PersistentDevice(ShareableHMIPDevice device) {
		this.device = device;
		this.configuration = new PersistentDeviceConfiguration(device, true);
		this.pendingConfiguration = new PersistentDeviceConfiguration(device, false);
	}

	/**
	 * Creates a record holding the same data as another one (not a deep copy).
	 *
	 * @param other
	 *            the other record
	 */
	protected PersistentDevice(PersistentDevice other) {
		this.device = other.device;
		this.configuration = other.configuration;
		this.pendingConfiguration = other.pendingConfiguration;
		this.linkConfigurations = other.linkConfigurations;
		this.pendingLinkConfigurations = other.pendingLinkConfigurations;
	}

	/**
	 * @return the device
	 */
	public ShareableHMIPDevice getDevice() {
		return device;
	}

	/**
	 * @param device
	 *            the device to store with this record
	 */
	public void setDevice(ShareableHMIPDevice device) {
		this.device = device;
	}

	/**
	 * @return the current device configuration, never null
	 */
	public PersistentDeviceConfiguration getConfiguration() {
		if (configuration == null) {
			configuration = new PersistentDeviceConfiguration(device, true);
		}
		return configuration;
	}

	/**
	 * @return the pending device configuration; may be null
	 */
	public PersistentDeviceConfiguration getPendingConfiguration() {
		return pendingConfiguration;
	}

	/**
	 * @param pendingConfiguration
	 *            the pending device configuration
	 */
	public void setPendingConfiguration(PersistentDeviceConfiguration pendingConfiguration) {
		this.pendingConfiguration = pendingConfiguration;
	}

	/**
	 * @param channelIndex
	 *            the channel index
	 * @param linkPartner
	 *            the link partner
	 * @return the current configuration of the link, or null if there is none
	 */
	public PersistentDeviceLinkConfiguration getLinkConfiguration(int channelIndex, LinkPartner linkPartner) {
		return find(linkConfigurations, channelIndex, linkPartner);
	}

	/**
	 * @param channelIndex
	 *            the channel index
	 * @param linkPartner
	 *            the link partner
	 * @return the pending configuration of the link, or null if there is none
	 */
	public PersistentDeviceLinkConfiguration getPendingLinkConfiguration(int channelIndex, LinkPartner linkPartner) {
		return find(pendingLinkConfigurations, channelIndex, linkPartner);
	}

	/**
	 * @return the current link configurations (the list itself)
	 */
	public List<PersistentDeviceLinkConfiguration> getLinkConfigurations() {
		return linkConfigurations;
	}

	/**
	 * @return the pending link configurations (the list itself)
	 */
	public List<PersistentDeviceLinkConfiguration> getPendingLinkConfigurations() {
		return pendingLinkConfigurations;
	}

	private static PersistentDeviceLinkConfiguration find(List<PersistentDeviceLinkConfiguration> list,
			int channelIndex, LinkPartner linkPartner) {
		int index = list.indexOf(new PersistentDeviceLinkConfiguration(null, channelIndex, linkPartner, false));
		return index < 0 ? null : list.get(index);
	}
}
