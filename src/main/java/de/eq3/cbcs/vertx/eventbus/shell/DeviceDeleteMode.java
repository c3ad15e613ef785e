package de.eq3.cbcs.vertx.eventbus.shell;

/**
 * How {@link EventBusLowLevelAPI#deleteDevice(String, String, DeviceDeleteMode, int)} deletes a device.
 */
public enum DeviceDeleteMode {
    /** graceful exclusion: the device is sent an exclusion request */
    Normal,

    /** forced exclusion: the device is deleted without an exclusion request */
    Force
}
