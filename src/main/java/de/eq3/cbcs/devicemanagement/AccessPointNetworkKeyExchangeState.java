package de.eq3.cbcs.devicemanagement;

/**
 * Where the backup of the network key that an access point's radio coprocessor holds (encrypted) stands.
 */
public enum AccessPointNetworkKeyExchangeState {
    /** The encrypted network key must be read from the coprocessor and persisted. */
    BACKUP_NEEDED,
    /** The coprocessor lost its network key; the persisted encrypted key must be written back to it. */
    RESTORE_NEEDED,
    /** The encrypted network key is persisted and the coprocessor holds it. */
    BACKUP_DONE
}
