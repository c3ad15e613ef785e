/*
 * Holds the string constants shared by the command and notification DTOs: two event bus queue
 * addresses and the JSON keys for DTO fields. toJson writes each field under one of these keys and
 * init reads it back from the same key. Changing a value therefore changes the wire format for
 * every sender and receiver at once. The fields are compile-time String constants, so classes
 * compiled earlier keep the old inlined string until they are recompiled. Fields of an interface
 * are implicitly public static final, so the modifiers written here add nothing.
 */
package de.eq3.cbcs.vertx.eventbus.dto;

/**
 * Event bus addresses and JSON element names shared by the backend command and notification DTOs (and, through
 * EventBusObjectIdentifier, by the server core).
 */
public interface CommonEventBusIdentifier {

    // --------------------------------------------------------------------------------------------------
    // Queues
    public final static String QUEUE_BACKEND_COMMAND_HMIP = "backend.command.hmip";
    public final static String QUEUE_BACKEND_NOTIFICATION_HMIP = "backend.notification.hmip";

    // --------------------------------------------------------------------------------------------------
    // JSON elements of the DTOs
    public final static String JSON_ELEMENT_CALLER_ID = "caller.id";
    /**
     * BaseCommandDTO.init reads this key with a default of -1 when it is absent.
     */
    public final static String JSON_ELEMENT_REQUEST_ID = "request.id";
    /**
     * BaseCommandDTO writes commandType.getValue() under this key and turns it back into the enum
     * with BackendCommandType.getByValue.
     */
    public final static String JSON_ELEMENT_COMMAND_TYPE = "command.type";
    public final static String JSON_ELEMENT_NOTIFICATION_TYPE = "notification.type";

    /**
     * AccessPointCommandDTO writes this key. Every device, channel and link command below inherits
     * from it, so all of them carry the key as well.
     */
    public final static String JSON_ELEMENT_ACCESS_POINT_ID = "accesspoint.id";
    /**
     * The exchange command uses this key for the replacement access point, while the old access
     * point stays under accesspoint.id.
     */
    public final static String JSON_ELEMENT_ACCESS_POINT_ID_NEW = "accesspoint.id.new";
    /**
     * Only the router command uses this key, and it sits beside the master's accesspoint.id.
     */
    public final static String JSON_ELEMENT_ACCESS_POINT_ID_ROUTER = "accesspoint.id.router";
    public final static String JSON_ELEMENT_ACCESS_POINT_IDS = "accesspoint.ids";
    public final static String JSON_ELEMENT_BLACKLIST_REASON = "blacklist.reason";
    public final static String JSON_ELEMENT_ERROR_CODE = "error.code";
    public final static String JSON_ELEMENT_KEY_PRESS = "key.press";
    public final static String JSON_ELEMENT_NEW_VERSION_AVAILABLE = "firmware.new.version.available";
    public final static String JSON_ELEMENT_PACK_VERSION = "firmware.pack.version";
    /**
     * Integer payloads of the duty cycle, carrier sense and default IP notifications use this key
     * and the next two. Each is read as 0 when absent.
     */
    public final static String JSON_ELEMENT_DUTY_CYCLE = "duty.cycle";
    public final static String JSON_ELEMENT_CARRIER_SENSE = "carrier.sense";
    public final static String JSON_ELEMENT_DEFAULT_IP = "default.ip";

    public final static String JSON_ELEMENT_DEVICE_ID = "device.id";
    /**
     * Holds a JSON array of device id strings in AccessPointDevicesNotificationDTO.
     */
    public final static String JSON_ELEMENT_DEVICE_IDS = "device.ids";
    /**
     * Holds the inclusion key bytes. Vert.x stores a byte array in JSON as a Base64 string.
     */
    public final static String JSON_ELEMENT_DEVICE_KEY = "device.key";
    public final static String JSON_ELEMENT_DEVICE_MANUFACTURER_CODE = "device.manufacturer.code";
    public final static String JSON_ELEMENT_DEVICE_TYPE_ID = "device.type.id";
    /**
     * Holds a JSON array of device type names in DeviceDescriptionCommandDTO.
     */
    public final static String JSON_ELEMENT_DEVICE_TYPES = "device.types";
    /**
     * Holds a boolean in the exclusion command. It is read as true when absent.
     */
    public final static String JSON_ELEMENT_SEND_REQUEST = "send.request";
    public final static String JSON_ELEMENT_CONFIG_PENDING = "config.pending";
    public final static String JSON_ELEMENT_UPDATE_STATE = "update.state";
    public final static String JSON_ELEMENT_DEVIANT_ADDRESS = "deviant.address";

    /**
     * Read as 0 when absent, so a missing index is taken as channel 0.
     */
    public final static String JSON_ELEMENT_CHANNEL_INDEX = "channel.index";
    public final static String JSON_ELEMENT_PARAMETER_NAME = "parameter.name";
    /**
     * Holds a nested JSON object of parameter id to value in LinkValuesCommandDTO.
     */
    public final static String JSON_ELEMENT_VALUES = "values";
    public final static String JSON_ELEMENT_CHANNEL_VALUES = "channel.values";

    public final static String JSON_ELEMENT_LINK_PARTNER_ID = "linkpartner.id";
    public final static String JSON_ELEMENT_LINK_PARTNER_CHANNEL_INDEX = "linkpartner.channel.index";
    public final static String JSON_ELEMENT_LINKS = "links";
}
