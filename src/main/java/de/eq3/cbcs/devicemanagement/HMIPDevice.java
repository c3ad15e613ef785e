/*
 * Holds the stored state of one device: its identity, address, channel objects built from its
 * description, firmware update bookkeeping, radio counters, listener mode, pending-transmission
 * flags and cyclic timing. Both constructors build one HMIPChannel per channel description, in the
 * description's order, and updateDeviceTypeAndDescription later rebuilds or reconciles that list
 * when the device type changes. The config, link config and firmware flags, the update state and
 * the inclusion state are combined by isAnyTransmissionPending and
 * isAnyConfigurationTransmissionPending. updateLinkConfigPending derives the link flag from the
 * channels' link partner states, so it must be called after those states change for the combined
 * checks to see them.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.persistence.Entity;
import de.eq3.cbcs.devicemanagement.persistence.Properties;
import de.eq3.cbcs.devicemanagement.persistence.Property;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import java.util.ArrayList;

@Entity(collection = "devices")
public class HMIPDevice implements IDevice {
    /**
     * Sentinel for "no cyclic info telegram recorded yet"; isLastCyclicInfoTelegramTimestampSet
     * compares against it, so a real timestamp equal to -1 would read as unset.
     */
    private static final long DEFAULT_LAST_CYCLIC_INFO_MESSAGE_TIMESTAMP = -1;

    private String address;
    private ArrayList<HMIPChannel> channelList;
    private HMIPDeviceDescription deviceDescription;
    private int firmwareVersion;
    private int availableFirmwareVersion;
    private int deliveringFirmwareVersion;
    private HMIPDeviceFirmwareUpdateState updateState;
    private byte updateID;
    private int otauErrorCount;
    /**
     * Fixed at construction and reported by getInclusionListenerMode; getListenerMode and
     * isReachable fall back to it whenever listenerMode is null.
     */
    private final ListenerMode rxModes;
    /**
     * Current mode, starting equal to rxModes; setListenerMode may change it, including to null.
     */
    private ListenerMode listenerMode;
    private int securityCounter;
    /**
     * A byte, so incrementing past 127 wraps to -128.
     */
    private byte telegramCounter;
    private final String sgtin;
    private IAccessPoint accessPoint = null;
    private DeviceType deviceType;
    private boolean configPending;
    private boolean firmwareUpdatePending;
    private boolean linkConfigPending;

    private long lastCyclicInfoMessageTimestamp = DEFAULT_LAST_CYCLIC_INFO_MESSAGE_TIMESTAMP;
    private long cyclicTimeoutInterval;
    private long firstInclusionTimeStamp;

    private InclusionMetadata inclusionMetaData;
    private InclusionState inclusionState;

    private final DeviceUpdateMetaData deviceUpdateMetaData;

    /**
     * Used for a device with no prior state: firmware version, security and telegram counters
     * start at zero, the listener mode is permanent and the first inclusion time is now.
     */
    public HMIPDevice(String sgtin, HMIPDeviceDescription deviceDescription,
            String address, DeviceType deviceType) {
        this.sgtin = sgtin;
        firmwareVersion = 0;
        updateState = HMIPDeviceFirmwareUpdateState.UP_TO_DATE;
        securityCounter = 0;
        telegramCounter = 0;
        inclusionState = InclusionState.UNKNOWN;

        this.address = address;
        this.deviceDescription = deviceDescription;

        deviceUpdateMetaData = new DeviceUpdateMetaData();

        // Channels are created in the same order as their descriptions, so an index into
        // channelList matches the index of its channel description; getChannel and
        // updateDeviceTypeAndDescription rely on that match.
        channelList = new ArrayList<>(deviceDescription
                .getChannelDescriptionList().size());
        for (ChannelDescription cd : deviceDescription
                .getChannelDescriptionList()) {
            channelList.add(new HMIPChannel(cd));
        }
        rxModes = ListenerMode.PERMANENT_LISTENER;
        listenerMode = rxModes;

        this.deviceType = deviceType;
        this.updateState = HMIPDeviceFirmwareUpdateState.UP_TO_DATE;
        this.updateID = 0;
        availableFirmwareVersion = 0;
        firstInclusionTimeStamp = System.currentTimeMillis();
    }

    /**
     * Same setup as the other constructor, but firmware version, counters and the fixed listener
     * mode come from the caller.
     */
    public HMIPDevice(String sgtin, HMIPDeviceDescription deviceDescription,
            String address, int firmwareVersion, int securityCounter,
            byte telegramCounter, ListenerMode rxModes, DeviceType deviceType) {
        this.sgtin = sgtin;
        this.firmwareVersion = firmwareVersion;
        this.updateState = HMIPDeviceFirmwareUpdateState.UP_TO_DATE;
        this.securityCounter = securityCounter;
        this.telegramCounter = telegramCounter;
        inclusionState = InclusionState.UNKNOWN;

        this.address = address;
        this.deviceDescription = deviceDescription;

        deviceUpdateMetaData = new DeviceUpdateMetaData();

        channelList = new ArrayList<>(deviceDescription
                .getChannelDescriptionList().size());
        for (ChannelDescription cd : deviceDescription
                .getChannelDescriptionList()) {
            channelList.add(new HMIPChannel(cd));
        }
        this.rxModes = rxModes;
        listenerMode = this.rxModes;
        this.deviceType = deviceType;
        this.updateState = HMIPDeviceFirmwareUpdateState.UP_TO_DATE;
        this.updateID = 0;
        availableFirmwareVersion = 0;
        // Set to the current time even here; setFirstInclusionTimestamp is needed to restore an
        // earlier value.
        firstInclusionTimeStamp = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "@HomeMaticIPDevice " + sgtin + " : " + address
                + " | firmwareVersion " + firmwareVersion + " | securityCounter " + securityCounter
                + " | telegramCounter " + telegramCounter;
    }

    /**
     * Not a plain getter: each call increments the counter first and returns the new value, so a
     * stored 5 yields 6 and leaves 6, and a stored 127 yields -128.
     */
    @Override
    public byte getTelegramCounter() {
        telegramCounter++;
        return telegramCounter;
    }

    public void setTelegramCounter(byte telegramCounter) {
        this.telegramCounter = telegramCounter;
    }

    @Override
    @Property(order = 1, name = "deviceId", type = "String")
    public String getID() {
        return sgtin;
    }

    @Override
    @Property(order = 3, name = "accessPointId", type = "String", embedded = true, subproperty = "getID")
    public IAccessPoint getAccessPoint() {
        return accessPoint;
    }

    @Override
    public void setAccessPoint(IAccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }

    /**
     * Returns a new list, so adding or removing entries does not change the device's own list; the
     * channel objects in it are the same instances.
     */
    @Override
    public ArrayList<IChannel> getChannelList() {
        ArrayList<IChannel> channels = new ArrayList<>();
        channels.addAll(channelList);
        return channels;
    }

    @Override
    public IChannel getChannel(int channelIndex) {
        // An index at or past the end gives null; the bound is checked only from above.
        if (channelIndex < channelList.size()) {
            return channelList.get(channelIndex);
        }
        return null;
    }

    @Override
    @Property(order = 9, name = "inclusionState", type = "int", embedded = true, subproperty = "getValue")
    public InclusionState getInclusionState() {
        return inclusionState;
    }

    @Override
    public void setInclusionState(InclusionState inclusionState) {
        this.inclusionState = inclusionState;
    }

    @Override
    @Property(order = 2, name = "deviceAddress", type = "String")
    public String getAddress() {
        return address;
    }

    /**
     * Reports the mode fixed at construction, not the current listenerMode.
     */
    @Override
    @Property(order = 4, name = "listenerMode", type = "byte", embedded = true, subproperty = "getValue")
    public ListenerMode getInclusionListenerMode() {
        return rxModes;
    }

    /**
     * Falls back to rxModes when listenerMode was set to null, so callers get the
     * construction-time mode in that case.
     */
    @Override
    public ListenerMode getListenerMode() {
        if (listenerMode == null) {
            return rxModes;
        }
        return listenerMode;
    }

    @Override
    public void setListenerMode(ListenerMode listenerMode) {
        this.listenerMode = listenerMode;
    }

    @Override
    public HMIPDeviceDescription getDeviceDescription() {
        return deviceDescription;
    }

    @Override
    @Properties(value = {
            @Property(order = 5, name = "deviceType", type = "int", embedded = true, subproperty = "getId"),
            @Property(order = 6, name = "deviceManufacturer", type = "int", embedded = true, subproperty = "getManufacturerCode") })
    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    @Property(order = 7, name = "firmwareVersion", type = "int")
    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    @Override
    @Property(order = 13, name = "availableFirmware", type = "int")
    public int getAvailableFirmwareVersion() {
        return availableFirmwareVersion;
    }

    public void setAvailableFirmwareVersion(int availableFirmwareVersion) {
        this.availableFirmwareVersion = availableFirmwareVersion;
    }

    @Override
    @Property(order = 12, name = "updateState", type = "int", embedded = true, subproperty = "getValue")
    public HMIPDeviceFirmwareUpdateState getUpdateState() {
        return updateState;
    }

    public void setUpdateState(HMIPDeviceFirmwareUpdateState updateState) {
        this.updateState = updateState;
    }

    @Property(order = 15, name = "updateID", type = "byte")
    public byte getUpdateID() {
        return updateID;
    }

    public void setUpdateID(byte updateID) {
        this.updateID = updateID;
    }

    @Property(order = 16, name = "deliveringFirmwareVersion", type = "int")
    public int getDeliveringFirmwareVersion() {
        return deliveringFirmwareVersion;
    }

    public void setDeliveringFirmwareVersion(int deliveringFirmwareVersion) {
        this.deliveringFirmwareVersion = deliveringFirmwareVersion;
    }

    @Property(order = 17, name = "otauErrorCount", type = "int")
    public int getOtauErrorCount() {
        return otauErrorCount;
    }

    public void setOtauErrorCount(int otauErrorCount) {
        this.otauErrorCount = otauErrorCount;
    }

    public void incrementOtauErrorCount() {
        otauErrorCount++;
    }

    @Override
    @Property(order = 8, name = "securityCounter", type = "int")
    public int getSecurityCounter() {
        return securityCounter;
    }

    @Override
    public void setSecurityCounter(int securityCounter) {
        this.securityCounter = securityCounter;
    }

    @Override
    @Property(order = 10, name = "configPending", type = "boolean")
    public boolean isDeviceConfigPending() {
        return configPending;
    }

    @Override
    public void setDeviceConfigPending(boolean configPending) {
        this.configPending = configPending;
    }

    @Override
    public boolean isFirmwareUpdatePending() {
        return this.firmwareUpdatePending;
    }

    @Override
    public void setFirmwareUpdatePending(boolean firmwareUpdatePending) {
        this.firmwareUpdatePending = firmwareUpdatePending;
    }

    /**
     * True if any of five conditions holds: exclusion is requested, device or link configuration
     * is pending, the update state is DO_UPDATE_PENDING, or the firmware update flag is set; the
     * checks are independent, so their order does not change the result.
     */
    @Override
    public boolean isAnyTransmissionPending() {
        if (inclusionState == InclusionState.TO_BE_EXCLUDED) {
            return true;
        }
        if (configPending) {
            return true;
        }
        if (linkConfigPending) {
            return true;
        }
        if (updateState == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING) {
            return true;
        }
        if (firmwareUpdatePending) {
            return true;
        }
        return false;
    }

    /**
     * Same as isAnyTransmissionPending without the two firmware conditions, so a device waiting
     * only for a firmware update returns false here.
     */
    @Override
    public boolean isAnyConfigurationTransmissionPending() {
        if (inclusionState == InclusionState.TO_BE_EXCLUDED) {
            return true;
        }
        if (configPending) {
            return true;
        }
        if (linkConfigPending) {
            return true;
        }
        return false;
    }

    /**
     * A device counts as reachable when its effective listener mode, current or else
     * construction-time, is not a non-permanent listener.
     */
    @Override
    public boolean isReachable() {
        if (listenerMode != null) {
            return !listenerMode.isNonPermanentListener();
        }
        return !rxModes.isNonPermanentListener();
    }

    @Override
    @Property(order = 11, name = "linkConfigPending", type = "boolean")
    public boolean isLinkConfigPending() {
        return linkConfigPending;
    }

    public void setLinkConfigPending(boolean linkConfigPending) {
        this.linkConfigPending = linkConfigPending;
    }

    /**
     * Recomputes linkConfigPending from scratch over every channel's link partners.
     */
    @Override
    public void updateLinkConfigPending() {
        for (IChannel channel : channelList) {
            for (LinkPartner linkPartner : channel.getLinkPartners()) {
                // The first partner in an add, configure or remove state sets the flag and ends
                // the scan early; with no channels, no partners or none pending, the loop finishes
                // and the flag becomes false.
                switch (linkPartner.getState()) {
                case TO_BE_ADDED:
                case TO_BE_ADDED_AND_CONFIGURED:
                case TO_BE_CONFIGURED:
                case TO_BE_REMOVED:
                    linkConfigPending = true;
                    return;
                default:
                    break;
                }
            }
        }
        linkConfigPending = false;
    }

    /**
     * Updates the device type and description, and the channel description data within
     * the channel list objects.
     *
     * @param deviceType the new device type
     * @return true, if channel list needs wipe. This is the case for ASIR_V1 => ASIR_V2
     *         update for example.
     */
    public boolean updateDeviceTypeAndDescription(DeviceType deviceType) {
        boolean wipeOldChannels = false;

        // Compares the current type's description id with the new one before this.deviceType is
        // replaced, so the old id is still readable.
        if (("ASIR_V1".equals(this.deviceType.getDeviceDescription().getId())) && "ASIR_V2".equals(deviceType.getDeviceDescription().getId())) {
            wipeOldChannels = true;
        }

        this.deviceType = deviceType;
        // The new type's description must be an HMIPDeviceDescription, otherwise the cast throws
        // before any channel is changed.
        this.deviceDescription = (HMIPDeviceDescription) this.deviceType.getDeviceDescription();
        // On a wipe all channel objects are replaced by fresh ones built from the new
        // descriptions, so any state held in the old channel objects is dropped.
        if (wipeOldChannels) {
            channelList = new ArrayList<>(this.deviceDescription.getChannelDescriptionList().size());
            for (ChannelDescription cd : this.deviceDescription.getChannelDescriptionList()) {
                channelList.add(new HMIPChannel(cd));
            }
        }
        else {
            // Otherwise existing channel objects are kept: surplus ones are removed from the end,
            // the rest get the description at the same index, and missing ones are appended.
            while (channelList.size() > this.deviceDescription.getChannelDescriptionList().size()) {
                channelList.remove(channelList.size() - 1);
            }
            // Example: with 4 channels and 3 new descriptions, channel 3 is removed and channels 0
            // to 2 take descriptions 0 to 2; with 6 new descriptions, channels 0 to 3 are updated
            // and two new channels are appended for descriptions 4 and 5.
            for (int i = 0; i < channelList.size(); i++) {
                HMIPChannel channel = channelList.get(i);
                channel.setChannelDescription(this.deviceDescription.getChannelDescriptionList().get(i));
            }
            if (this.deviceDescription.getChannelDescriptionList().size() > channelList.size()) {
                for (int i = channelList.size(); i < this.deviceDescription.getChannelDescriptionList().size(); i++) {
                    ChannelDescription cd = this.deviceDescription.getChannelDescriptionList().get(i);
                    channelList.add(new HMIPChannel(cd));
                }
            }
        }

        return wipeOldChannels;
    }

    @Override
    public long getCyclicTimeoutInterval() {
        return cyclicTimeoutInterval;
    }

    @Override
    public void setCyclicTimeoutInterval(long cyclicTimeoutInterval) {
        this.cyclicTimeoutInterval = cyclicTimeoutInterval;
    }

    @Override
    public long getLastCyclicInfoTelegramTimestamp() {
        return lastCyclicInfoMessageTimestamp;
    }

    /**
     * False until setLastCyclicInfoTelegramTimestamp stores a value other than the -1 sentinel.
     */
    public boolean isLastCyclicInfoTelegramTimestampSet() {
        return lastCyclicInfoMessageTimestamp != DEFAULT_LAST_CYCLIC_INFO_MESSAGE_TIMESTAMP;
    }

    @Override
    public void setLastCyclicInfoTelegramTimestamp(long timestamp) {
        lastCyclicInfoMessageTimestamp = timestamp;
    }

    @Override
    @Property(order = 14, name = "firstInclusionTimeStamp", type = "long")
    public long getFirstInclusionTimestamp() {
        return firstInclusionTimeStamp;
    }

    @Override
    public void setFirstInclusionTimestamp(long timestamp) {
        firstInclusionTimeStamp = timestamp;
    }

    public InclusionMetadata getInclusionMetaData() {
        return inclusionMetaData;
    }

    public void setInclusionMetaData(InclusionMetadata inclusionMetaData) {
        this.inclusionMetaData = inclusionMetaData;
    }

    /**
     * The object is created once in the constructor and never replaced, so callers update it
     * through the returned reference.
     */
    public DeviceUpdateMetaData getDeviceUpdateMetaData() {
        return deviceUpdateMetaData;
    }

}
