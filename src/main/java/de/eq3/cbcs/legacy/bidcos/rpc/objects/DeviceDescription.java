package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

import java.util.Objects;

/**
 * The BidCos DEVICE_DESCRIPTION struct of a device or a channel.
 * <p>
 * Two descriptions are equal if ADDRESS and VERSION are equal: a backend's
 * listDevices may answer with only these two members, and the array members
 * (PARAMSETS, CHILDREN, ...) would not compare by value anyway.
 */
public class DeviceDescription extends RpcStruct {

	private static final long serialVersionUID = 1L;

	/**
	 * @param type
	 *            the TYPE
	 */
	public void setType(String type) {
		put("TYPE", type);
	}

	/**
	 * @return the TYPE
	 */
	public String getType() {
		return (String) get("TYPE");
	}

	/**
	 * @param subtype
	 *            the SUBTYPE
	 */
	public void setSubtype(String subtype) {
		put("SUBTYPE", subtype);
	}

	/**
	 * @param address
	 *            the legacy ADDRESS of the device or channel
	 */
	public void setAddress(String address) {
		put("ADDRESS", address);
	}

	/**
	 * @return the legacy ADDRESS of the device or channel
	 */
	public String getAddress() {
		return (String) get("ADDRESS");
	}

	/**
	 * @param radioAddress
	 *            the RF_ADDRESS
	 */
	public void setRadioAddress(int radioAddress) {
		put("RF_ADDRESS", radioAddress);
	}

	/**
	 * @param parent
	 *            the PARENT address, "" for a device
	 */
	public void setParent(String parent) {
		put("PARENT", parent);
	}

	/**
	 * @param parentType
	 *            the PARENT_TYPE, "" for a device
	 */
	public void setParentType(String parentType) {
		put("PARENT_TYPE", parentType);
	}

	/**
	 * @param aesActive
	 *            AES_ACTIVE (0 or 1)
	 */
	public void setAesActive(int aesActive) {
		put("AES_ACTIVE", aesActive);
	}

	/**
	 * @param paramSets
	 *            the PARAMSETS names
	 */
	public void setParamSets(String[] paramSets) {
		put("PARAMSETS", paramSets);
	}

	/**
	 * @param firmwareVersion
	 *            the FIRMWARE version ("major.minor.patch")
	 */
	public void setFirmwareVersion(String firmwareVersion) {
		put("FIRMWARE", firmwareVersion);
	}

	/**
	 * @param availableFirmwareVersion
	 *            the AVAILABLE_FIRMWARE version ("major.minor.patch")
	 */
	public void setAvailableFirmwareVersion(String availableFirmwareVersion) {
		put("AVAILABLE_FIRMWARE", availableFirmwareVersion);
	}

	/**
	 * @param version
	 *            the VERSION of the description
	 */
	public void setVersion(int version) {
		put("VERSION", version);
	}

	/**
	 * @param firmwareUpdateState
	 *            the FIRMWARE_UPDATE_STATE
	 */
	public void setFirmwareUpdateState(String firmwareUpdateState) {
		put("FIRMWARE_UPDATE_STATE", firmwareUpdateState);
	}

	/**
	 * @param flags
	 *            the FLAGS (0x01 visible, ...)
	 */
	public void setFlags(int flags) {
		put("FLAGS", flags);
	}

	/**
	 * @param rxMode
	 *            the RX_MODE (listener mode)
	 */
	public void setRxMode(int rxMode) {
		put("RX_MODE", rxMode);
	}

	/**
	 * @param children
	 *            the CHILDREN addresses
	 */
	public void setChildren(String[] children) {
		put("CHILDREN", children);
	}

	/**
	 * @param teamChannels
	 *            the TEAM_CHANNELS addresses
	 */
	public void setTeamChannels(String[] teamChannels) {
		put("TEAM_CHANNELS", teamChannels);
	}

	/**
	 * @param index
	 *            the channel INDEX
	 */
	public void setIndex(int index) {
		put("INDEX", index);
	}

	/**
	 * @param direction
	 *            the link DIRECTION (0 none, 1 sender, 2 receiver)
	 */
	public void setDirection(int direction) {
		put("DIRECTION", direction);
	}

	/**
	 * @param linkSourceRoles
	 *            the LINK_SOURCE_ROLES, space separated
	 */
	public void setLinkSourceRoles(String linkSourceRoles) {
		put("LINK_SOURCE_ROLES", linkSourceRoles);
	}

	/**
	 * @param linkTargetRoles
	 *            the LINK_TARGET_ROLES, space separated
	 */
	public void setLinkTargetRoles(String linkTargetRoles) {
		put("LINK_TARGET_ROLES", linkTargetRoles);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DeviceDescription)) {
			return false;
		}
		DeviceDescription other = (DeviceDescription) o;
		return Objects.equals(get("ADDRESS"), other.get("ADDRESS")) && Objects.equals(get("VERSION"), other.get("VERSION"));
	}

	@Override
	public int hashCode() {
		return Objects.hash(get("ADDRESS"), get("VERSION"));
	}
}
