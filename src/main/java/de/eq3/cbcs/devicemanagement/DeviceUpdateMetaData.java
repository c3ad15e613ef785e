package de.eq3.cbcs.devicemanagement;

/**
 * Bookkeeping of one device's firmware update that is not persisted. Each
 * {@link HMIPDevice} owns one; the firmware update subsystem fills it.
 */
public class DeviceUpdateMetaData {

    /**
     * Creates empty update bookkeeping.
     */
    public DeviceUpdateMetaData() {
    }
}
