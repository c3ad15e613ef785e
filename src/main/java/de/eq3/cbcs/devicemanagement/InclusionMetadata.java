package de.eq3.cbcs.devicemanagement;

/**
 * Data known about a device before its inclusion, e.g. from the white list of
 * the access point: the key the device is included with.
 */
public class InclusionMetadata {
    private final byte[] inclusionKey;

    /**
     * @param inclusionKey the key to include the device with; may be null
     */
    public InclusionMetadata(byte[] inclusionKey) {
        this.inclusionKey = inclusionKey;
    }

    /**
     * @return the key to include the device with; may be null
     */
    public byte[] getInclusionKey() {
        return inclusionKey;
    }
}
