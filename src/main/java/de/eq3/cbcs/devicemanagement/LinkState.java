package de.eq3.cbcs.devicemanagement;

/**
 * The state of a link between a channel and a {@link LinkPartner}, as far as the
 * device has been told about it.
 */
public enum LinkState {
    /** The device knows the link and its configuration. */
    ESTABLISHED,
    /** The link must still be created on the device. */
    TO_BE_ADDED,
    /** The link must still be created on the device and then configured. */
    TO_BE_ADDED_AND_CONFIGURED,
    /** The link exists on the device; its configuration must still be sent. */
    TO_BE_CONFIGURED,
    /** The link must still be removed from the device. */
    TO_BE_REMOVED,
    /** The link is known to be faulty on the device. */
    BROKEN
}
