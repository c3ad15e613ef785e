package de.eq3.cbcs.devicemanagement;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An access point: the radio gateway that the devices are included into.
 */
public interface IAccessPoint {
    /**
     * @return the access point id (SGTIN)
     */
    String getID();

    /**
     * @return the 3-byte radio address as hex string; null if not known yet
     */
    String getAddress();

    /**
     * Adds a device to the access point and makes the access point the device's one.
     *
     * @param device the device
     */
    void addDevice(IDevice device);

    /**
     * @param address the radio address of the device as hex string
     * @return the device, or null if the access point has no device with this address
     */
    IDevice getDevice(String address);

    /**
     * @return the devices of this access point, by radio address (hex string)
     */
    ConcurrentHashMap<String, HMIPDevice> getDeviceMap();

    /**
     * @param sgtin the SGTIN of a device as hex string
     * @return what the inclusion white list holds about the device, or null if it is not on the list
     */
    InclusionMetadata getInclusionDataFromWhiteList(String sgtin);
}
