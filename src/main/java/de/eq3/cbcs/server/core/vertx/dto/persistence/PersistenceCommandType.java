/*
 * Names every persistence command and maps each to the DTO class that carries it. getByName turns
 * the JSON name back into a constant, and getCommandDTO gives a fresh empty DTO of that class for
 * the worker to fill with init. The comment groups above the constants mirror the cases of the
 * switch. Renaming a constant changes its JSON form, since names are matched exactly.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

/**
 * The persistence command types. In JSON a type is its name.
 */
public enum PersistenceCommandType {

    // DTO:        PersistenceAccessPointCommandDTO
    PERSISTENCE_COMMAND_ADD_ACESS_POINT,
    PERSISTENCE_COMMAND_SAVE_ACESS_POINT,
    PERSISTENCE_COMMAND_DELETE_ACESS_POINT,
    PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES,
    PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA,
    PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST,

    // DTO:        PersistenceAccessPointNetworkKeyExchangeCommandDTO
    PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA,

    // DTO:        PersistenceBaseCommandDTO
    PERSISTENCE_COMMAND_LOAD_ACESS_POINTS,
    PERSISTENCE_COMMAND_LOAD_DEVICES,
    PERSISTENCE_COMMAND_SAVE_BLACKLIST,

    // DTO:        PersistenceDeviceCommandDTO
    PERSISTENCE_COMMAND_DELETE_DEVICE,
    PERSISTENCE_COMMAND_SAVE_DEVICE,
    PERSISTENCE_COMMAND_ADD_DEVICE,
    PERSISTENCE_COMMAND_CHECK_DEVICE_EXIST,

    // DTO:        PersistenceDeviceChannelCommandDTO
    PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION,
    PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION,

    // DTO:        PersistenceDeviceChannelValuesCommandDTO
    PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION,
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION,
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION,

    // DTO:        PersistenceDeviceLinkCommandDTO
    PERSISTENCE_COMMAND_ADD_DEVICE_LINK,
    PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK,
    PERSISTENCE_COMMAND_LOAD_DEVICE_LINK,
    PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK,

    // DTO:        PersistenceDeviceLinkValuesCommandDTO
    PERSISTENCE_COMMAND_SAVE_DEVICE_LINK,
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK,
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION,

    // DTO:        PersistenceBaseCommandDTO
    PERSISTENCE_COMMAND_UNKNOWN;

    /**
     * @param name
     *            the name of a type, may be null
     * @return the type of that name, {@link #PERSISTENCE_COMMAND_UNKNOWN} if there is none
     */
    public static PersistenceCommandType getByName(final String name) {
        for (final PersistenceCommandType commandType : values()) {
            // Matching is exact and case-sensitive, so "persistence_command_save_device" finds
            // nothing, and a null name never equals any constant's name.
            if (commandType.name().equals(name)) {
                return commandType;
            }
        }
        // Reached for a null, misspelled or unknown name, so decoding never fails here but yields
        // the base DTO in getCommandDTO.
        return PERSISTENCE_COMMAND_UNKNOWN;
    }

    /**
     * @return a new empty DTO of the class that carries this command type
     */
    public IPersistenceCommandDTO getCommandDTO() {
        // Each call builds a new instance, so no DTO is shared between two messages.
        switch (this) {
        case PERSISTENCE_COMMAND_ADD_ACESS_POINT:
        case PERSISTENCE_COMMAND_SAVE_ACESS_POINT:
        case PERSISTENCE_COMMAND_DELETE_ACESS_POINT:
        case PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES:
        case PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA:
        case PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST:
            // All six access point commands, loading the key exchange data included, share this
            // one DTO class.
            return new PersistenceAccessPointCommandDTO();

        // Only saving the key exchange data carries the key itself; loading it needs just the
        // access point.
        case PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA:
            return new PersistenceAccessPointNetworkKeyExchangeCommandDTO();

        case PERSISTENCE_COMMAND_DELETE_DEVICE:
        case PERSISTENCE_COMMAND_SAVE_DEVICE:
        case PERSISTENCE_COMMAND_ADD_DEVICE:
        case PERSISTENCE_COMMAND_CHECK_DEVICE_EXIST:
            return new PersistenceDeviceCommandDTO();

        // Loading a configuration only names the channel, while saving one below also carries its
        // values.
        case PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION:
        case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION:
            return new PersistenceDeviceChannelCommandDTO();

        case PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION:
        case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION:
        case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION:
            return new PersistenceDeviceChannelValuesCommandDTO();

        case PERSISTENCE_COMMAND_ADD_DEVICE_LINK:
        case PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK:
        case PERSISTENCE_COMMAND_LOAD_DEVICE_LINK:
        case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK:
            // Adding, removing and loading a link only name it; saving it below also carries its
            // values.
            return new PersistenceDeviceLinkCommandDTO();

        case PERSISTENCE_COMMAND_SAVE_DEVICE_LINK:
        case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK:
        case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION:
            return new PersistenceDeviceLinkValuesCommandDTO();

        // Covers loading all access points, loading all devices, saving the black list,
        // PERSISTENCE_COMMAND_UNKNOWN and any constant without its own case.
        default:
            return new PersistenceBaseCommandDTO();
        }
    }
}
