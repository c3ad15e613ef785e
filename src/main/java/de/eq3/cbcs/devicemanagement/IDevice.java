package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.IDeviceDescription;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import java.util.ArrayList;

/**
 * An included device: its identity, channels, firmware and radio state, and what
 * is still to be transmitted to it.
 */
public interface IDevice {
    /**
     * @return the next telegram counter; each call counts one up
     */
    byte getTelegramCounter();

    /**
     * @return the device id (SGTIN)
     */
    String getID();

    /**
     * @return the access point the device belongs to
     */
    IAccessPoint getAccessPoint();

    /**
     * @param accessPoint the access point the device belongs to
     */
    void setAccessPoint(IAccessPoint accessPoint);

    /**
     * @return a new list of the channels, in index order
     */
    ArrayList<IChannel> getChannelList();

    /**
     * @param channelIndex the channel index
     * @return the channel, or null if there is none with this index
     */
    IChannel getChannel(int channelIndex);

    /**
     * @return the inclusion state
     */
    InclusionState getInclusionState();

    /**
     * @param inclusionState the new inclusion state
     */
    void setInclusionState(InclusionState inclusionState);

    /**
     * @return the 3-byte radio address as hex string
     */
    String getAddress();

    /**
     * @return the listener mode the device was included with
     */
    ListenerMode getInclusionListenerMode();

    /**
     * @return the current listener mode
     */
    ListenerMode getListenerMode();

    /**
     * @param listenerMode the current listener mode
     */
    void setListenerMode(ListenerMode listenerMode);

    /**
     * @return the description of the device family
     */
    IDeviceDescription getDeviceDescription();

    /**
     * @return the device type
     */
    DeviceType getDeviceType();

    /**
     * @return the firmware version the device runs
     */
    int getFirmwareVersion();

    /**
     * @param firmwareVersion the firmware version the device runs
     */
    void setFirmwareVersion(int firmwareVersion);

    /**
     * @return the newest firmware version available for the device
     */
    int getAvailableFirmwareVersion();

    /**
     * @return the firmware update state
     */
    HMIPDeviceFirmwareUpdateState getUpdateState();

    /**
     * @return the security counter
     */
    int getSecurityCounter();

    /**
     * @param securityCounter the security counter
     */
    void setSecurityCounter(int securityCounter);

    /**
     * @return true if device configuration values wait to be transmitted
     */
    boolean isDeviceConfigPending();

    /**
     * @param configPending true if device configuration values wait to be transmitted
     */
    void setDeviceConfigPending(boolean configPending);

    /**
     * @return true if a firmware update waits to be transmitted
     */
    boolean isFirmwareUpdatePending();

    /**
     * @param firmwareUpdatePending true if a firmware update waits to be transmitted
     */
    void setFirmwareUpdatePending(boolean firmwareUpdatePending);

    /**
     * @return true if anything (configuration, links, exclusion, firmware) waits to
     *         be transmitted
     */
    boolean isAnyTransmissionPending();

    /**
     * @return true if configuration, links or the exclusion wait to be transmitted
     */
    boolean isAnyConfigurationTransmissionPending();

    /**
     * @return true if the device listens all the time and can be reached now
     */
    boolean isReachable();

    /**
     * @return true if link changes wait to be transmitted
     */
    boolean isLinkConfigPending();

    /**
     * Recomputes {@link #isLinkConfigPending()} from the states of the link partners.
     */
    void updateLinkConfigPending();

    /**
     * @return the time in ms after the last cyclic info telegram after which the
     *         device counts as unreachable; 0 if it is not watched
     */
    long getCyclicTimeoutInterval();

    /**
     * @param cyclicTimeoutInterval the time in ms, 0 if the device is not watched
     */
    void setCyclicTimeoutInterval(long cyclicTimeoutInterval);

    /**
     * @return the time (ms since the epoch) the last cyclic info telegram was received
     */
    long getLastCyclicInfoTelegramTimestamp();

    /**
     * @param timestamp the time (ms since the epoch) a cyclic info telegram was received
     */
    void setLastCyclicInfoTelegramTimestamp(long timestamp);

    /**
     * @return the time (ms since the epoch) the device was first included
     */
    long getFirstInclusionTimestamp();

    /**
     * @param timestamp the time (ms since the epoch) the device was first included
     */
    void setFirstInclusionTimestamp(long timestamp);
}
