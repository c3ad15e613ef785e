/*
 * Maps numeric backend notification codes to enum constants and picks which notification DTO class
 * fits each one. getByValue turns a received int code into a constant, falling back to UNKNOWN for
 * any code without one, and getNotificationDTO on that constant builds a new INotificationDTO
 * instance of the matching class. The constants hold only their fixed code, so there is no mutable
 * state and the two methods can be called in any order and from any thread.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

/**
 * The backend notification types.
 *
 */
public enum BackendNotificationType {

    /**
     * Has no case in getNotificationDTO, so it falls through to the default and yields a
     * BaseNotificationDTO; it is also what getByValue returns for unmatched codes, including -1
     * itself.
     */
    UNKNOWN(-1),

    RESPONSE_ACK(0),

    RESPONSE_NAK(1),

    TIMEOUT(2),

    AP_BUSY(3),

    UNKNOWN_ACCESS_POINT(4),

    UNKNOWN_DEVICE(5),

    WRONG_ACCESS_POINT(6),

    UNKNOWN_PARAMETER(7),

    INVALID_PARAMETER_VALUE(8),

    RESPONSE_CONFIG_DATA(9),

    RESPONSE_STATUS_DATA(10),

    INVALID_CHANNEL(11),

    UNREACH(12),

    STACK_BUSY(13),

    DUTY_CYCLE(14),

    SUBSYSTEM_GET_LINKS_FINISHED(15),

    SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED(16),

    TRANSMISSION_PENDING(17),

    INVALID_DEVICE_TYPE(18),

    RESPONSE_DEVICE_LIST(19),

    RESPONSE_ACCESSPOINT_LIST(20),

    RESPONSE_LINK_LIST(21),

    RESPONSE_SERVICE_DATA(22),

    RESPONSE_SERVICE_DATA_FINISHED(23),

    RESPONSE_ROUTING_TABLE(24),

    MISSING_NON_OPTIONAL_PARAMETER(25),

    RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED(26),

    RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL(27),

    RESPONSE_ACCESSPOINT_ROUTER_KEY_EXCHANGE_REJECTED(28),

    RESPONSE_ACCESSPOINT_ROUTER_KEY_EXCHANGE_SUCCESSFULL(29),

    /**
     * Codes jump from 29 to 40, so getByValue maps any value from 30 to 39 to UNKNOWN.
     */
    DEVICE_INCLUDED(40),

    DEVICE_EXCLUDED(41),

    RECEIVED_STATUS_DATA(42),

    RECEIVED_CONFIG_DATA(43),

    DEVICE_REINCLUDED(44),

    ACCESS_POINT_DISCONNECTED(45),

    ACCESS_POINT_CONNECTED(46),

    ACCESS_POINT_KEYPRESS(47),

    DEVICE_READY_FOR_UPDATE(48),

    DUTY_CYCLE_EVENT(49),

    DEVICE_INCLUSION_REQUESTED(50),

    CENTRAL_DEVICE_COMMAND(51),

    ACCESS_POINT_FIRMWARE_INFORMATION(52),

    ACCESS_POINT_RESET(53),

    ACCESS_POINT_INCLUSION_MODE_ACTIVE(54),

    /**
     * Code 55 has no constant, so getByValue(55) returns UNKNOWN.
     */
    ACCESS_POINT_INCLUSION_MODE_INACTIVE(56),

    DEVICE_INCLUSION_REJECTED(57),

    DEVICE_UPDATE_STATE_CHANGED(58),

    DEFAULT_IP_EVENT(59),

    DEVICE_CONFIGURATION_PENDING_CHANGED(60),

    ACCESS_POINT_ERROR(61),

    RECEIVED_ACCESS_POINT_STATUS_DATA(62),

    /**
     * Has no case in the switch below, so getNotificationDTO returns a plain BaseNotificationDTO
     * for it.
     */
    DEVICE_REMOVED_FROM_ACCESS_POINT(63),

    CARRIER_SENSE_EVENT(64),

    /**
     * Code 65 is skipped like 55, and any code above 66 also resolves to UNKNOWN.
     */
    RECEIVED_STATUS_DATA_TRANSACTION(66);

    /**
     * Scans the constants in declaration order and returns the first whose code equals the
     * argument; since every code is distinct, at most one can match. For example, 47 returns
     * ACCESS_POINT_KEYPRESS and 100 returns UNKNOWN, so the result is never null. values() builds
     * a fresh array on each call, so each lookup costs one array copy plus a linear scan.
     */
    public static BackendNotificationType getByValue(final int value) {
        for (BackendNotificationType notificationType : values()) {
            if (notificationType.getValue() == value) {
                return notificationType;
            }
        }
        return UNKNOWN;
    }

    /**
     * Numeric code that getByValue compares against; each constant has its own, with -1 only on
     * UNKNOWN.
     */
    private final int value;

    private BackendNotificationType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }


    /**
     * Builds a new DTO on every call; several constants share one class, e.g. RESPONSE_ACK and
     * ACCESS_POINT_CONNECTED both yield an AccessPointNotificationDTO. The declared type is only
     * INotificationDTO, so a caller needing a concrete class has to check or cast it.
     */
    public INotificationDTO getNotificationDTO() {
        INotificationDTO result;

        // Every branch assigns result and then breaks, so result is always set before the return;
        // a case added without a break would fall into the next group and overwrite it.
        switch (this) {
            // DTO:        AccessPointNotificationDTO
        case ACCESS_POINT_CONNECTED :
        case ACCESS_POINT_DISCONNECTED :
        case ACCESS_POINT_INCLUSION_MODE_ACTIVE :
        case ACCESS_POINT_INCLUSION_MODE_INACTIVE :
        case ACCESS_POINT_RESET :
            result = new AccessPointNotificationDTO();
            break;

        // DTO:        AccessPointErrorNotificationDTO
        case ACCESS_POINT_ERROR :
            result = new AccessPointErrorNotificationDTO();
            break;

        // DTO:        AccessPointFirmwareInformationNotificationDTO
        case ACCESS_POINT_FIRMWARE_INFORMATION :
            result = new AccessPointFirmwareInformationNotificationDTO();
            break;

        // DTO:        AccessPointKeyPressNotificationDTO
        case ACCESS_POINT_KEYPRESS :
            result = new AccessPointKeyPressNotificationDTO();
            break;

        // DTO:        CentralDeviceCommandNotificationDTO
        case CENTRAL_DEVICE_COMMAND :
            result = new CentralDeviceCommandNotificationDTO();
            break;

        // DTO:        DeviceNotificationDTO
        case DEVICE_EXCLUDED :
        case DEVICE_INCLUSION_REJECTED :
        case UNREACH :
            result = new DeviceNotificationDTO();
            break;

        // DTO:        DeviceInclusionRequestedNotificationDTO
        case DEVICE_INCLUSION_REQUESTED :
            result = new DeviceInclusionRequestedNotificationDTO();
            break;

        // DTO:        DeviceConfigurationPendingNotificationDTO
        case DEVICE_CONFIGURATION_PENDING_CHANGED:
            result = new DeviceConfigurationPendingNotificationDTO();
            break;

        // DTO:        DeviceUpdateStateNotificationDTO
        case DEVICE_UPDATE_STATE_CHANGED:
            result = new DeviceUpdateStateNotificationDTO();
            break;

            // DTO:        AccessPointDevicesNotificationDTO
        case DEVICE_INCLUDED :
        case DEVICE_READY_FOR_UPDATE :
        case DEVICE_REINCLUDED :
        case RESPONSE_DEVICE_LIST :
            result = new AccessPointDevicesNotificationDTO();
            break;

        // DTO:        AccessPointDutyCycleNotificationDTO
        case DUTY_CYCLE_EVENT :
            result = new AccessPointDutyCycleNotificationDTO();
            break;

        // DTO:        AccessPointCarrierSenseNotificationDTO
        case CARRIER_SENSE_EVENT:
            result = new AccessPointCarrierSenseNotificationDTO();
            break;

        // DTO:        AccessPointExchangeNotificationDTO
        case RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED :
        case RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL :
        case RESPONSE_ACCESSPOINT_ROUTER_KEY_EXCHANGE_REJECTED :
        case RESPONSE_ACCESSPOINT_ROUTER_KEY_EXCHANGE_SUCCESSFULL :
            result = new AccessPointExchangeNotificationDTO();
            break;

        // DTO:        DeviceChannelsValuesNotificationDTO
        case RECEIVED_STATUS_DATA_TRANSACTION:
            result = new DeviceChannelsValuesNotificationDTO();
            break;

        // DTO:        DeviceChannelValuesNotificationDTO
        case RECEIVED_CONFIG_DATA :
        case RECEIVED_STATUS_DATA :
        case RESPONSE_STATUS_DATA :
        case RESPONSE_CONFIG_DATA :
        case RECEIVED_ACCESS_POINT_STATUS_DATA:
            result = new DeviceChannelValuesNotificationDTO();
            break;

        // DTO:        DeviceValuesNotificationDTO
        case RESPONSE_SERVICE_DATA :
        case RESPONSE_SERVICE_DATA_FINISHED:
        case RESPONSE_ROUTING_TABLE:
            result = new DeviceValuesNotificationDTO();
            break;

        // AccessPointListNotificationDTO
        case RESPONSE_ACCESSPOINT_LIST :
            result = new AccessPointListNotificationDTO();
            break;

        // AccessPointDefaultIpNotificationDTO
        case DEFAULT_IP_EVENT:
            result = new AccessPointDefaultIpNotificationDTO();
            break;

        // DeviceChannelLinksNotificationDTO
        case RESPONSE_LINK_LIST :
            result = new DeviceChannelLinksNotificationDTO();
            break;

        // Only these two parameter errors get the parameter DTO; INVALID_PARAMETER_VALUE is
        // grouped with the access point responses further down.
        case UNKNOWN_PARAMETER :
        case MISSING_NON_OPTIONAL_PARAMETER :
            result = new DeviceChannelParameterNotificationDTO();
            break;

        // These response and error codes produce the same class as the connection events at the
        // top of the switch; they are listed as a separate group, but swapping the groups changes
        // nothing because each builds an AccessPointNotificationDTO.
        case AP_BUSY : // AccessPointNotificationDTO
        case DUTY_CYCLE : // AccessPointNotificationDTO
        case INVALID_CHANNEL : // AccessPointNotificationDTO
        case INVALID_DEVICE_TYPE : // AccessPointNotificationDTO
        case INVALID_PARAMETER_VALUE : // AccessPointNotificationDTO
        case RESPONSE_ACK : // AccessPointNotificationDTO
        case RESPONSE_NAK : // AccessPointNotificationDTO
        case STACK_BUSY : // AccessPointNotificationDTO
        case SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED : // AccessPointNotificationDTO
        case SUBSYSTEM_GET_LINKS_FINISHED : // AccessPointNotificationDTO
        case TIMEOUT : // AccessPointNotificationDTO
        case TRANSMISSION_PENDING : // AccessPointNotificationDTO
        case UNKNOWN_ACCESS_POINT : // AccessPointNotificationDTO
        case UNKNOWN_DEVICE : // AccessPointNotificationDTO
        case WRONG_ACCESS_POINT : // AccessPointNotificationDTO
            result = new AccessPointNotificationDTO();
            break;

        // Reached by UNKNOWN and DEVICE_REMOVED_FROM_ACCESS_POINT, and by any constant added later
        // without its own case.
        default:
            result = new BaseNotificationDTO();
            break;
        }

        // The caller owns the returned object, since no instance is cached or reused between
        // calls.
        return result;
    }
}
