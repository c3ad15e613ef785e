/*
 * Each backend command is tied to a dotted text value: a category prefix, then the action.
 * getByValue turns such a text back into a constant and falls back to UNKNOWN. getCategory reads
 * the prefix before the first dot. getCommandDTO returns a new empty DTO whose class fits the
 * command. The enum's "DTO:" comments sit above only some constants, so the switch in
 * getCommandDTO is what actually decides each DTO class.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

/**
 * The backend command types
 *
 */
public enum BackendCommandType {

    //--------------------------------------------------------------------------------------------------
    // PREFIX:     common

    FIRMWARE_UPDATE_LOAD_ALL("common.firmware.load.all"),

    // PREFIX:     common
    //
    // DTO:        DeviceTypeCommandDTO

    FIRMWARE_UPDATE_LOAD_TYPE("common.firmware.load.type"),

    // PREFIX:     common
    //
    // DTO:        DeviceDescriptionCommandDTO

    FIRMWARE_UPDATE_LOAD_TYPES("common.firmware.load.types"),

    // PREFIX:     common

    LIST_ACCESSPOINTS("common.accesspoints.list"),


    //--------------------------------------------------------------------------------------------------
    // PREFIX:     accesspoint

    LIST_DEVICES("accesspoint.devices.list"),

    /**
     * No DTO comment sits above this constant, but getCommandDTO gives it an
     * AccessPointCommandDTO.
     */
    INCLUSION_ALL("accesspoint.inclusion.all"),

    /**
     * The value has the accesspoint prefix, but getCommandDTO builds a DeviceCommandDTO for it,
     * not an AccessPointCommandDTO.
     */
    INCLUSION_ONE("accesspoint.inclusion.one"),

    // DTO:        DeviceInclusionWithKeyCommandDTO

    INCLUSION_ONE_WITH_KEY("accesspoint.inclusion.one.key"),

    INCLUSION_STOP("accesspoint.inclusion.stop"),

    COPROCESSOR_FACTORY_RESET("accesspoint.coprocessor.reset"),

    /**
     * getByValue compares the text exactly, so changing this value changes which incoming strings
     * resolve to this constant.
     */
    COPROCESSOR_GET_DUTY_CYCLE("accesspoint.coprocessor.dutycylce"),

    COPROCESSOR_GET_CARRIER_SENSE("accesspoint.coprocessor.carriersense"),

    COPROCESSOR_GET_DEFAULT_IP("accesspoint.coprocessor.defaultIp"),

    COPROCESSOR_READD_LINKPARTNER("accesspoint.coprocessor.linkpartner.set"),

    //--------------------------------------------------------------------------------------------------
    // PREFIX:     accesspoint
    //
    // DTO:        AccessPointExchangeCommandDTO

    ACCESSPOINT_EXCHANGE_INIT("accesspoint.exchange.init"),

    //--------------------------------------------------------------------------------------------------
    // PREFIX:     accesspoint
    //
    // DTO:        AccessPointRouterCommandDTO

    ACCESSPOINT_ROUTER_INIT("accesspoint.router.init"),

    //--------------------------------------------------------------------------------------------------
    // PREFIX:     device
    //
    // DTO:        DeviceExclusionCommandDTO

    DEVICE_EXCLUDE("device.exclude"),


    // DTO:        DeviceChannelValuesCommandDTO

    DEVICE_VALUE_SET("device.value.set"),

    // DTO:        DeviceChannelValuesDeviantAddressCommandDTO

    DEVICE_VALUE_SET_DEVIANT_ADDRESS("device.value.set.deviant.address"),


    // DTO:        DeviceChannelCommandDTO

    DEVICE_VALUE_GET("device.value.get"),

    /**
     * It shares DeviceChannelCommandDTO with DEVICE_VALUE_GET, under the comment above it.
     */
    DEVICE_VALUE_ASK("device.value.ask"),


    // DTO:        DeviceCommandDTO

    DEVICE_SERVICE_ASK("device.service.ask"),


    // DTO:        DeviceChannelValuesCommandDTO

    DEVICE_CONFIG_SET("device.config.set"),

    // DTO:        DeviceChannelCommandDTO

    DEVICE_CONFIG_GET("device.config.get"),

    DEVICE_CONFIG_ASK("device.config.ask"),

    /**
     * getCommandDTO gives it a DeviceChannelCommandDTO, like the other config reads.
     */
    DEVICE_CONFIG_RESTORE("device.config.restore"),

    // DTO:        LinkCommandDTO

    DEVICE_CONFIG_CLONE("device.config.clone"),

    // DTO:        DeviceCommandDTO

    DEVICE_DO_UPDATE("device.update.do"),

    /**
     * This and the next constant fall under the DeviceCommandDTO comment above and map to it in
     * getCommandDTO.
     */
    DEVICE_DO_UPDATE_CANCEL_PENDING("device.update.do.pending.cancel"),

    DEVICE_LISTENER_MODE_UPDATE("device.listener.mode.update"),

    //--------------------------------------------------------------------------------------------------
    // PREFIX:     link
    //
    // DTO:        LinkCommandDTO

    LINK_CREATE("link.create"),

    /**
     * It maps to LinkCommandDTO, the same as LINK_CREATE.
     */
    LINK_REMOVE("link.remove"),

    // DTO:        DeviceChannelCommandDTO

    LINKS_GET("link.list"),

    /**
     * It maps to DeviceChannelCommandDTO even though its prefix is link.
     */
    LINKS_ASK("link.ask"),


    // DTO:        LinkValuesCommandDTO

    LINK_CONFIG_SET("link.config.set"),

    // DTO:        LinkCommandDTO

    LINK_CONFIG_GET("link.config.get"),

    /**
     * It maps to LinkCommandDTO, the same as LINK_CONFIG_GET.
     */
    LINK_CONFIG_ASK("link.config.ask"),

    //--------------------------------------------------------------------------------------------------
    // PREFIX:     device
    //
    // DTO:        DeviceCommandDTO

    ROUTING_TABLE_ASK("device.routing.table.ask"),


    //--------------------------------------------------------------------------------------------------
    // PREFIX:     accesspoint
    //
    // DTO:        AccessPointBlackListCommandDTO

    ACCESSPOINT_BLACKLIST_ADD("accesspoint.blacklist.add"),

    // DTO:        AccessPointCommandDTO

    ACCESSPOINT_BLACKLIST_REMOVE("accesspoint.blacklist.remove"),

    /**
     * getByValue returns this for unmatched text. Its value has no separator, so getCategory
     * returns the whole value, and getCommandDTO falls to the default branch.
     */
    UNKNOWN("");


    /**
     * These match the prefixes getCategory returns; for example, "link.config.set" gives "link",
     * which equals BACKEND_COMMAND_CATEGORY_LINK.
     */
    public static final String BACKEND_COMMAND_CATEGORY_COMMON = "common";
    public static final String BACKEND_COMMAND_CATEGORY_ACCESS_POINT = "accesspoint";
    public static final String BACKEND_COMMAND_CATEGORY_DEVICE = "device";
    public static final String BACKEND_COMMAND_CATEGORY_LINK = "link";
    /**
     * getCategory cuts each value at the first occurrence of this separator.
     */
    public static final String BACKEND_COMMAND_SEPARATOR = ".";

    /**
     * The search runs over all constants in declaration order and returns the first whose value
     * equals the argument. A null argument makes every equals call false, because each call is
     * made on the constant's value, so null resolves to UNKNOWN.
     */
    public static BackendCommandType getByValue(final String value) {
        for (final BackendCommandType commandType : values()) {
            if (commandType.getValue().equals(value)) {
                return commandType;
            }
        }
        return UNKNOWN;
    }

    /**
     * This is the full dotted command text. It is fixed per constant, and both getByValue and
     * getCategory work from it.
     */
    private final String value;

    private BackendCommandType(final String newValue) {
        this.value = newValue;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * For "common.firmware.load.all", the separator sits at index 6, so the result is "common".
     */
    public String getCategory() {
        final int separatorIndex = this.value.indexOf(BACKEND_COMMAND_SEPARATOR);
        // A value with no dot, or one that starts with a dot, is returned whole rather than cut to
        // an empty prefix.
        if (separatorIndex > 0) {
            return this.value.substring(0, separatorIndex);
        } else {
            return this.value;
        }
    }

    /**
     * Each call returns a new instance, so callers never share one DTO object between commands.
     */
    public ICommandDTO getCommandDTO() {
        // Declaring this final makes the compiler require that every switch branch, including the
        // default, assigns it exactly once.
        final ICommandDTO result;

        switch (this) {

        // DTO:        AccessPointCommandDTO
        case COPROCESSOR_FACTORY_RESET :
        case COPROCESSOR_GET_DEFAULT_IP :
        case COPROCESSOR_GET_DUTY_CYCLE :
        case COPROCESSOR_GET_CARRIER_SENSE :
        case COPROCESSOR_READD_LINKPARTNER :
        case LIST_DEVICES :
        case INCLUSION_STOP :
        case INCLUSION_ALL :
        case ACCESSPOINT_BLACKLIST_REMOVE :
            // The coprocessor queries, the device listing, the inclusion start and stop, and the
            // blacklist removal take only an access point DTO.
            result = new AccessPointCommandDTO();
            break;

        // DTO:        DeviceInclusionWithKeyCommandDTO
        case INCLUSION_ONE_WITH_KEY :
            result = new DeviceInclusionWithKeyCommandDTO();
            break;

        // DTO:        AccessPointExchangeCommandDTO
        case ACCESSPOINT_EXCHANGE_INIT :
            result = new AccessPointExchangeCommandDTO();
            break;

        // DTO:        AccessPointRouterCommandDTO
        case ACCESSPOINT_ROUTER_INIT :
            result = new AccessPointRouterCommandDTO();
            break;

        // DTO:        AccessPointBlackListCommandDTO
        case ACCESSPOINT_BLACKLIST_ADD :
            result = new AccessPointBlackListCommandDTO();
            break;


        // DTO:        DeviceCommandDTO
        case INCLUSION_ONE :
        case DEVICE_DO_UPDATE :
        case DEVICE_DO_UPDATE_CANCEL_PENDING :
        case DEVICE_SERVICE_ASK :
        case ROUTING_TABLE_ASK :
        // Note that INCLUSION_ONE above, though in the accesspoint category, builds this device
        // DTO.
        case DEVICE_LISTENER_MODE_UPDATE:
            result = new DeviceCommandDTO();
            break;

            // DTO:        DeviceExclusionCommandDTO
        case DEVICE_EXCLUDE:
            result = new DeviceExclusionCommandDTO();
            break;

        // DTO:        DeviceChannelValuesCommandDTO
        case DEVICE_VALUE_SET :
        case DEVICE_CONFIG_SET :
            // Value writes and config writes both carry channel values in the same DTO class.
            result = new DeviceChannelValuesCommandDTO();
            break;

        // DTO:        DeviceChannelValuesDeviantAddressCommandDTO
        case DEVICE_VALUE_SET_DEVIANT_ADDRESS:
            result = new DeviceChannelValuesDeviantAddressCommandDTO();
            break;

        // DTO:        DeviceChannelCommandDTO
        case DEVICE_VALUE_GET :
        case DEVICE_VALUE_ASK :
        case DEVICE_CONFIG_GET :
        case DEVICE_CONFIG_ASK :
        case DEVICE_CONFIG_RESTORE :
        case LINKS_ASK :
        case LINKS_GET :
            // Value and config reads, restores and link listings all target one device channel.
            result = new DeviceChannelCommandDTO();
            break;

        // DEVICE_CONFIG_CLONE has the device prefix but shares LinkCommandDTO with the link
        // commands.
        case DEVICE_CONFIG_CLONE :
        case LINK_CREATE :
        case LINK_REMOVE :
        case LINK_CONFIG_ASK :
        case LINK_CONFIG_GET :
            result = new LinkCommandDTO();
            break;

        case LINK_CONFIG_SET :
            result = new LinkValuesCommandDTO();
            break;

        case FIRMWARE_UPDATE_LOAD_TYPE :
            result = new DeviceTypeCommandDTO();
            break;

        case FIRMWARE_UPDATE_LOAD_TYPES :
            result = new DeviceDescriptionCommandDTO();
            break;

        // Only FIRMWARE_UPDATE_LOAD_ALL, LIST_ACCESSPOINTS and UNKNOWN reach this branch; a
        // constant added without a case here also gets a BaseCommandDTO.
        default:
            result = new BaseCommandDTO();
            break;
        }

        return result;
    }
}
