package de.eq3.cbcs.devicedescription;

/**
 * One HmIP device model: its label, type ID, manufacturer, and the firmware
 * range that its device description covers.
 */
public class DeviceType {
	private final String label;
	private final int id;
	private final int manufacturerCode;
	private final String oem;
	private final boolean updatable;
	private final int updateMode;
	private final FirmwareVersion minVersion;
	private final FirmwareVersion maxVersion;
	private IDeviceDescription deviceDescription;


	/**
	 * Creates a device type without upper firmware bound; the maximum version
	 * is {@link FirmwareVersion#MAX_VERSION}.
	 *
	 * @param label
	 *            the model label, e.g. "HmIP-PSM"
	 * @param id
	 *            the device type ID
	 * @param manufacturerCode
	 *            the manufacturer code (1 = eQ-3)
	 * @param oem
	 *            the OEM ID, or null
	 * @param updateable
	 *            whether the firmware of this type can be updated
	 * @param updateMode
	 *            the firmware update mode
	 * @param minVersion
	 *            the lowest firmware version covered
	 */
	public DeviceType(String label, int id, int manufacturerCode, String oem, boolean updateable, int updateMode,
					int minVersion) {
		this(label, id, manufacturerCode, oem, updateable, updateMode, minVersion, FirmwareVersion.MAX_VERSION);
	}


	/**
	 * Creates a device type for a firmware range.
	 *
	 * @param label
	 *            the model label, e.g. "HmIP-PSM"
	 * @param id
	 *            the device type ID
	 * @param manufacturerCode
	 *            the manufacturer code (1 = eQ-3)
	 * @param oem
	 *            the OEM ID, or null
	 * @param updateable
	 *            whether the firmware of this type can be updated
	 * @param updateMode
	 *            the firmware update mode
	 * @param minVersion
	 *            the lowest firmware version covered
	 * @param maxVersion
	 *            the highest firmware version covered
	 */
	public DeviceType(String label, int id, int manufacturerCode, String oem, boolean updateable, int updateMode,
					int minVersion, int maxVersion) {
		this.label = label;
		this.id = id;
		this.manufacturerCode = manufacturerCode;
		this.oem = oem;
		this.updatable = updateable;
		this.updateMode = updateMode;
		this.minVersion = new FirmwareVersion(minVersion);
		this.maxVersion = new FirmwareVersion(maxVersion);
	}


	/**
	 * @return the model label
	 */
	public String getLabel() {
		return label;
	}


	/**
	 * @return the device type ID
	 */
	public int getId() {
		return id;
	}


	/**
	 * @return the manufacturer code
	 */
	public int getManufacturerCode() {
		return manufacturerCode;
	}


	/**
	 * @return the OEM ID, or null for a type of the manufacturer itself
	 */
	public String getOem() {
		return oem;
	}


	/**
	 * @return whether the firmware of this type can be updated
	 */
	public boolean isUpdatable() {
		return updatable;
	}


	/**
	 * @return the firmware update mode
	 */
	public int getUpdateMode() {
		return updateMode;
	}


	/**
	 * @return the lowest firmware version covered
	 */
	public FirmwareVersion getMinVersion() {
		return minVersion;
	}


	/**
	 * @return the highest firmware version covered, never null
	 */
	public FirmwareVersion getMaxVersion() {
		return maxVersion;
	}


	/**
	 * @return the device description this type belongs to
	 */
	public IDeviceDescription getDeviceDescription() {
		return deviceDescription;
	}


	/**
	 * Sets the back-reference to the device description holding this type.
	 *
	 * @param deviceDescription
	 *            the device description
	 */
	public void setDeviceDescription(IDeviceDescription deviceDescription) {
		this.deviceDescription = deviceDescription;
	}


	@Override
	public String toString() {
		return "DeviceType [label=" + label + ", id=" + id + ", manufacturerCode=" + manufacturerCode + ", oem=" + oem
						+ ", updatable=" + updatable + ", updateMode=" + updateMode + ", minVersion=" + minVersion
						+ ", maxVersion=" + maxVersion + "]";
	}
}
