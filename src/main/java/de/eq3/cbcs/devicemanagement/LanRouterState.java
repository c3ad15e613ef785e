package de.eq3.cbcs.devicemanagement;

/**
 * The role and state of an access point in a LAN routing group: the primary
 * (master) access point, or a router and where it stands.
 */
public enum LanRouterState {
    /** The access point is the primary (master) access point. */
    PRIMARY,
    /** The router waits for its first connection. */
    WAIT_TO_CONNECT,
    /** The router is connected; its radio coprocessor must still be initialised. */
    WAIT_TO_INITIALIZE_COPROZESSOR,
    /** The network key exchange with the router has been requested. */
    KEY_EXCHANGE_REQUESTED,
    /** The router must be reconfigured to router mode. */
    RECONFIGURE_ROUTER_MODE,
    /** The router routes frames. */
    ROUTER_ACTIVE,
    /** The router routes frames; a firmware update has been requested. */
    ROUTER_ACTIVE_UPDATE_REQUESTED,
    /** The router is not connected. */
    ROUTER_OFFLINE,
    /** The router is not connected; a firmware update has been requested. */
    ROUTER_OFFLINE_UPDATE_REQUESTED
}
