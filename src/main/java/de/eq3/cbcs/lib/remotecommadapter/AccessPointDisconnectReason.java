package de.eq3.cbcs.lib.remotecommadapter;

/**
 * Why the server ended the connection to a remote access point; its name is sent as "connectionTerminateDetail".
 */
public enum AccessPointDisconnectReason {
    /** The coprocessor stayed busy during the initialisation. */
    INIT_FAILED_BUSY,
    /** The coprocessor answered a step of the initialisation with an error, or a step failed. */
    INIT_FAILED_ERROR,
    /** The encrypted network key could not be read from the coprocessor. */
    INIT_FAILED_NWK_READ,
    /** The initialisation did not end in time. */
    INIT_FAILED_TIMEOUT,
    /** The security counter could not be read from the coprocessor. */
    INIT_FAILED_SEC_COUNT,
    /** A router is initialised and is disconnected on purpose to send its data through its primary access point. */
    SERVER_DISCONNECT_INITIALIZED_DATA_TRANSFER
}
