package de.eq3.cbcs.devicemanagement;

/**
 * The firmware update state of a HmIP device.
 */
public enum HMIPDeviceFirmwareUpdateState {
    /** The device runs the newest known firmware. */
    UP_TO_DATE(0),
    /** A newer firmware has been delivered to the device and can be activated. */
    READY_FOR_UPDATE(1),
    /** An update has been ordered and waits to be carried out. */
    DO_UPDATE_PENDING(2),
    /** The device is updating. */
    PERFORMING_UPDATE(3);

    private final int value;

    HMIPDeviceFirmwareUpdateState(int value) {
        this.value = value;
    }

    /**
     * @return the stored value
     */
    public int getValue() {
        return value;
    }
}
