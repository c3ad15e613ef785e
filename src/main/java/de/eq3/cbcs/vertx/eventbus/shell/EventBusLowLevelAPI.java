package de.eq3.cbcs.vertx.eventbus.shell;

import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderDeviceTypeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointBlackListCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointExchangeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.BaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceExclusionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceInclusionWithKeyCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkValuesCommandDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * This class provides a low level event bus API for all CBCS clients enabling them to directly exchange commands and
 * responses via the CBCS event bus.
 *
 * <p>
 * It contains convenience methods for the most frequently used event bus API functions.
 * </p>
 */
public class EventBusLowLevelAPI {

    /**
     * This value is sent as the partner device ID in link commands that target the virtual central
     * device. Changing it changes what every such command carries on the event bus.
     */
    public static final String CENTRAL_DEVICE_LINK_PARTNER_ID = "CENTRAL_DEVICE";

    /** Constant for the manufacturer wide default local key */
    public static final byte[] DEFAULT_DEVICE_LOCAL_KEY = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

    /**
     * Defines which number system to be used e.g. when data values are displayed on the console, or any data is read in
     * from stdin.
     *
     */
    public enum NumberSystem {
        /** All numbers are displayed and expected entered in hexadecimal format (base16) */
        HEX,

        /** All numbers are displayed and expected entered in base32 format */
        BASE32
    }

    /**
     * Key type to be used while e.g. performing an inclusion operation.
     *
     */
    public enum KeyType {
        /**
         * Use the device specific local key.
         */
        LOCALKEY,

        /** Use the specific master key of the access point. */
        MASTERKEY,

        /** Use the default local key {@link #DEFAULT_DEVICE_LOCAL_KEY} */
        DEFAULT
    }

    /**
     * This generator is shared by all instances and threads. java.util.Random is thread-safe, so
     * concurrent calls to nextRequestID need no extra locking.
     */
    private static Random reqRandom = new Random();

    /** a unique identifier for the initiator of this commands */
    private static final String CALLER_ID_LOW_LEVEL_API = UUID.randomUUID().toString();

    /** handle on the vertx instance whose event bus is used to send the commands */
    private Vertx vertx;

    /**
     * Constructor for {@link EventBusLowLevelAPI}
     *
     * @param vertx
     *            handle on the {@link Vertx} instance on which the commands are executed
     */
    public EventBusLowLevelAPI(Vertx vertx) {
        // The instance is stored without a check. Every command method dereferences it when
        // sending, so a null Vertx only fails at the first call.
        this.vertx = vertx;

    }

    /**
     *
     * @return a new random request ID
     */
    public static int nextRequestID() {
        // The bound is exclusive, so IDs range from 0 to Integer.MAX_VALUE - 1 and are never
        // negative. They are drawn at random rather than counted up, so two calls can return the
        // same value.
        return reqRandom.nextInt(Integer.MAX_VALUE);
    }

    /**
     * Deletes the device with internal address deviceID the access point with internal address accessPointID.
     *
     * @param accessPointID
     *            internal address of the access point to which the command is directed
     * @param deviceID
     *            internal address of the device that is to be deleted
     * @param deleteMode
     *            denotes a graceful device exclusion "Normal" or a forced exclusion "Force"
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void deleteDevice(String accessPointID, String deviceID, DeviceDeleteMode deleteMode, int requestID) {
        // With a null accessPointID nothing is built or sent, and no response will ever arrive for
        // requestID. Callers waiting on that ID get no signal. Most commands below use the same
        // guard.
        if (accessPointID != null) {
            boolean sendExclusionRequest = true;
            // A null deleteMode throws a NullPointerException here. Only Force clears the
            // exclusion request flag; every other mode keeps it set.
            if (deleteMode.equals(DeviceDeleteMode.Force)) {
                sendExclusionRequest = false;
            }
            // CALLER_ID_LOW_LEVEL_API is generated once per class load, so every instance in this
            // JVM sends the same caller ID. Callers tell their responses apart only by requestID.
            DeviceExclusionCommandDTO commandDTO = new DeviceExclusionCommandDTO(accessPointID, deviceID,
                    CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.DEVICE_EXCLUDE, sendExclusionRequest);
            // send delivers to one consumer of the address and registers no reply handler. Results
            // come back later as separate event bus messages.
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Sets parameters in parameterValues on channel channel of the device with internal address deviceID registered at
     * the access point with internal address accessPointID.
     *
     * @param accessPointID
     *            internal ID of the access point to which this command is directed
     * @param deviceID
     *            internal ID of the device to set the parameters on
     * @param channel
     *            channel of the device to set the values on
     * @param parameterValues
     *            map with parameter names and values to be set
     * 
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void setValue(String accessPointID, String deviceID, int channel, Map<String, Object> parameterValues,
            int requestID) {
        if (accessPointID != null) {
            DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(accessPointID, deviceID,
                    channel, CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.DEVICE_VALUE_SET,
                    parameterValues);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Sets parameters in parameterValues on channel channel of the device with internal address deviceID registered at
     * the access point with internal address accessPointID, using the given deviant address.
     *
     * @param accessPointID
     *            internal ID of the access point to which this command is directed
     * @param deviceID
     *            internal ID of the device to set the parameters on
     * @param channel
     *            channel of the device to set the values on
     * @param parameterValues
     *            map with parameter names and values to be set
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     * @param deviantAddress
     *            the deviant address to be used for the command
     */
    public void setValue(String accessPointID, String deviceID, int channel, Map<String, Object> parameterValues,
            int requestID, String deviantAddress) {
        if (accessPointID != null) {
            // This carries the same fields as the plain setValue plus deviantAddress, under a
            // command type of its own. The address string is passed through unchanged.
            DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO(
                    accessPointID, deviceID, channel, CALLER_ID_LOW_LEVEL_API, requestID,
                    BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, parameterValues, deviantAddress);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Asks the device for its current service parameters.
     *
     * @param accessPointID
     *            internal ID of the access point to which this command is directed
     * @param deviceID
     *            internal ID of the device to ask
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void askServiceParameter(String accessPointID, String deviceID, int requestID) {
        if (accessPointID != null) {
            DeviceCommandDTO deviceCommandDTO = new DeviceCommandDTO(accessPointID, deviceID, CALLER_ID_LOW_LEVEL_API,
                    requestID, BackendCommandType.DEVICE_SERVICE_ASK);
            vertx.eventBus().send("backend.command.hmip", deviceCommandDTO.toJson());
        }
    }

    /**
     * Retrieves the routing table from the device specified.
     *
     * @param accessPointID
     *            the access point that should perform this command.
     * @param sgtinID
     *            the device, that contains the routing table
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     *
     */
    public void askRoutingTable(String accessPointID, String sgtinID, int requestID) {
        if (accessPointID != null) {
            DeviceCommandDTO deviceCommandDTO = new DeviceCommandDTO(accessPointID, sgtinID, CALLER_ID_LOW_LEVEL_API,
                    requestID, BackendCommandType.ROUTING_TABLE_ASK);
            vertx.eventBus().send("backend.command.hmip", deviceCommandDTO.toJson());
        }
    }

    /**
     * Requests the current parameter values from channel channel from the device with internal address deviceID
     * registered at the access point with internal address accessPointID. The values are delivered asynchronously, with
     * responses on the event bus.
     *
     * @param accessPointID
     *            internal ID of the access point to which this command is directed
     * @param deviceID
     *            internal ID of the device to get the parameters from
     * @param channel
     *            channel of the device to get the values from
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void getValue(String accessPointID, String deviceID, int channel, int requestID) {
        if (accessPointID != null) {
            DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPointID, deviceID, channel,
                    CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.DEVICE_VALUE_GET);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Asks the device with internal address deviceID registered at the access point with internal address
     * accessPointID for the current parameter values of channel channel. The values are delivered asynchronously, with
     * responses on the event bus.
     *
     * @param accessPointID
     *            internal ID of the access point to which this command is directed
     * @param deviceID
     *            internal ID of the device to get the parameters from
     * @param channel
     *            channel of the device to get the values from
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void askValue(String accessPointID, String deviceID, int channel, int requestID) {
        if (accessPointID != null) {
            // getValue and askValue build identical commands except for the command type. Swapping
            // DEVICE_VALUE_GET and DEVICE_VALUE_ASK changes which backend operation runs.
            DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPointID, deviceID, channel,
                    CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.DEVICE_VALUE_ASK);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Sets parameters in parameterValues on channel channel of the device with internal address deviceID registered at
     * the access point with internal address accessPointID.
     *
     * @param accessPointID
     *            internal ID of the access point to which this command is directed
     * @param deviceID
     *            internal ID of the device to set the parameters on
     * @param channel
     *            channel of the device to set the values on
     * @param parameterValues
     *            map with parameter names and values to be set
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void setConfig(String accessPointID, String deviceID, int channel, Map<String, Object> parameterValues,
            int requestID) {
        if (accessPointID != null) {
            // This uses the same DTO as setValue; only DEVICE_CONFIG_SET makes the values a
            // configuration change.
            DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(accessPointID, deviceID,
                    channel, CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.DEVICE_CONFIG_SET,
                    parameterValues);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Requests the current configuration of channel channel from the device with internal address deviceID
     * registered at the access point with internal address accessPointID. The values are delivered asynchronously, with
     * responses on the event bus.
     *
     * @param accessPointID
     *            internal ID of the access point to which this command is directed
     * @param deviceID
     *            internal ID of the device to get the parameters from
     * @param channel
     *            channel of the device to get the values from
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void getConfig(String accessPointID, String deviceID, int channel, int requestID) {
        if (accessPointID != null) {
            DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPointID, deviceID, channel,
                    CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.DEVICE_CONFIG_GET);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Asks the device with internal address deviceID registered at the access point with internal address
     * accessPointID for the current configuration of channel channel. The values are delivered asynchronously, with
     * responses on the event bus.
     *
     * @param accessPointID
     *            internal ID of the access point to which this command is directed
     * @param deviceID
     *            internal ID of the device to get the parameters from
     * @param channel
     *            channel of the device to get the values from
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void askConfig(String accessPointID, String deviceID, int channel, int requestID) {
        if (accessPointID != null) {
            // As with the value commands, only DEVICE_CONFIG_ASK distinguishes this from
            // getConfig.
            DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPointID, deviceID, channel,
                    CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.DEVICE_CONFIG_ASK);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Clones the configuration of channel channelIndex of the device deviceID to the same channel of the second device
     * deviceID2.
     *
     * @param accessPointID
     *            the access point that should perform this command.
     * @param deviceID
     *            the device whose configuration is cloned
     * @param channelIndex
     *            the channel whose configuration is cloned, used on both devices
     * @param deviceID2
     *            the second device receiving the clone of device 1
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void cloneConfig(String accessPointID, String deviceID, int channelIndex, String deviceID2,
            int requestID) {
        if (accessPointID != null) {
            // channelIndex is passed as both the source and the target channel, so the clone
            // always lands on the same channel number of deviceID2. Copying between different
            // channel numbers is not possible through this method.
            LinkCommandDTO commandDTO = new LinkCommandDTO(accessPointID, deviceID, channelIndex,
                    CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.DEVICE_CONFIG_CLONE, deviceID2,
                    channelIndex);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Creates a link in between the device with internal ID deviceID channel channel and the device with internal ID
     * deviceID2 channel channel2 registered at the access point with internal ID accessPointID.
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param deviceID
     *            the first device of the link
     * @param deviceID2
     *            the second device of the link
     * @param channel
     *            the first device of the link's channel
     * @param channel2
     *            the second device of the link's channel
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     *
     */
    public void createLink(String accessPointID, String deviceID, String deviceID2, int channel, int channel2,
            int requestID) {
        if (accessPointID != null) {
            LinkCommandDTO commandDTO = new LinkCommandDTO(accessPointID, deviceID, channel, CALLER_ID_LOW_LEVEL_API,
                    requestID, BackendCommandType.LINK_CREATE, deviceID2, channel2);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Removes a link between device with internal ID deviceID channel channel and the device with internal ID deviceID2
     * channel channel2 registered at the access point with internal ID AccessPointID.
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param deviceID
     *            the first device of the link
     * @param deviceID2
     *            the second device of the link
     * @param channel
     *            the first device of the link's channel
     * @param channel2
     *            the second device of the link's channel
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void removeLink(String accessPointID, String deviceID, String deviceID2, int channel, int channel2,
            int requestID) {
        if (accessPointID != null) {
            LinkCommandDTO commandDTO = new LinkCommandDTO(accessPointID, deviceID, channel, CALLER_ID_LOW_LEVEL_API,
                    requestID, BackendCommandType.LINK_REMOVE, deviceID2, channel2);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Creates a link in between the device with internal ID deviceID channel channel and the virtual central device
     * registered on access point with internal address accessPointID.
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param deviceID
     *            the first device of the link
     * @param channel
     *            the first device of the link's channel
     * @param centralChannel
     *            the second device of the link's channel
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void createCentralDeviceLink(String accessPointID, String deviceID, int channel, int centralChannel,
            int requestID) {
        if (accessPointID != null) {
            // The central device has no device ID of its own. CENTRAL_DEVICE_LINK_PARTNER_ID takes
            // the place of deviceID2 in an ordinary LINK_CREATE command, and
            // removeCentralDeviceLink sends the same constant with LINK_REMOVE.
            LinkCommandDTO commandDTO = new LinkCommandDTO(accessPointID, deviceID, channel, CALLER_ID_LOW_LEVEL_API,
                    requestID, BackendCommandType.LINK_CREATE, CENTRAL_DEVICE_LINK_PARTNER_ID, centralChannel);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Removes a link in between the device with internal ID deviceID channel channel and the virtual central device
     * registered at the access point with internal address accessPointID.
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param deviceID
     *            the first device of the link
     * @param channel
     *            the first device of the link's channel
     * @param centralChannel
     *            the second device of the link's channel
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void removeCentralDeviceLink(String accessPointID, String deviceID, int channel, int centralChannel,
            int requestID) {
        if (accessPointID != null) {
            LinkCommandDTO commandDTO = new LinkCommandDTO(accessPointID, deviceID, channel, CALLER_ID_LOW_LEVEL_API,
                    requestID, BackendCommandType.LINK_REMOVE, CENTRAL_DEVICE_LINK_PARTNER_ID, centralChannel);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Retrieves all links for given device id. The values are delivered asynchronously, with responses on the event
     * bus.
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param deviceID
     *            the device which links shall be retrieved for
     * @param channelID
     *            the channel of the device links shall be retrieved for
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void getLinks(String accessPointID, String deviceID, int channelID, int requestID) {
        if (accessPointID != null) {
            DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPointID, deviceID, channelID,
                    CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.LINKS_GET);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Asks the device for all its links. The values are delivered asynchronously, with responses on the event bus.
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param deviceID
     *            the device which links shall be asked for
     * @param channelID
     *            the channel of the device which links shall be asked for
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void askLinks(String accessPointID, String deviceID, int channelID, int requestID) {
        if (accessPointID != null) {
            // This differs from getLinks only in the command type LINKS_ASK.
            DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPointID, deviceID, channelID,
                    CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.LINKS_ASK);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Sets link config on the given channel channel of device deviceID for the given link partner given by deviceID2 and
     * channel2. A link must exist to call this function successfully. The function does not ensure, that a link does
     * exist. The values are delivered asynchronously, with responses on the event bus.
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param deviceID
     *            the id of the device for which the link config shall be set
     * @param channelID
     *            the channel of the device for which the link config shall be set
     * @param deviceID2
     *            the id of the other device of the link
     * @param channelID2
     *            the channel of the other device part of the link
     * @param parameterValues
     *            the parameter values to be set in map (key, value) pairs
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void setLinkConfig(String accessPointID, String deviceID, int channelID, String deviceID2, int channelID2,
            Map<String, Object> parameterValues, int requestID) {
        if (accessPointID != null) {
            LinkValuesCommandDTO commandDTO = new LinkValuesCommandDTO(accessPointID, deviceID, channelID,
                    CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.LINK_CONFIG_SET, deviceID2, channelID2,
                    parameterValues);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Gets link config on the given channel channel of device deviceID for the given link partner given by deviceID2
     * and channel2. A link must exist to call this function successfully. The function does not ensure, that a link
     * does exist. The values are delivered asynchronously, with responses on the event bus.
     *
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param deviceID
     *            the id of the device for which the link config shall be gathered
     * @param channelID
     *            the channel of the device for which the link config shall be gathered
     * @param deviceID2
     *            the id of the other device part of the link
     * @param channelID2
     *            the channel id of the other device part of the link
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void getLinkConfig(String accessPointID, String deviceID, int channelID, String deviceID2, int channelID2,
            int requestID) {
        if (accessPointID != null) {
            // Reading link config needs no values, so the plain LinkCommandDTO is used instead of
            // LinkValuesCommandDTO.
            LinkCommandDTO commandDTO = new LinkCommandDTO(accessPointID, deviceID, channelID, CALLER_ID_LOW_LEVEL_API,
                    requestID, BackendCommandType.LINK_CONFIG_GET, deviceID2, channelID2);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Asks for the link config on the given channel channel of device deviceID for the given link partner given by
     * deviceID2 and channel2. A link must exist to call this function successfully. The function does not ensure, that
     * a link does exist. The values are delivered asynchronously, with responses on the event bus.
     *
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param deviceID
     *            the id of the device for which the link config shall be gathered
     * @param channelID
     *            the channel of the device for which the link config shall be gathered
     * @param deviceID2
     *            the id of the other device part of the link
     * @param channelID2
     *            the channel id of the other device part of the link
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void askLinkConfig(String accessPointID, String deviceID, int channelID, String deviceID2, int channelID2,
            int requestID) {
        if (accessPointID != null) {
            LinkCommandDTO commandDTO = new LinkCommandDTO(accessPointID, deviceID, channelID, CALLER_ID_LOW_LEVEL_API,
                    requestID, BackendCommandType.LINK_CONFIG_ASK, deviceID2, channelID2);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Enables the inclusion mode of the access point for the given device. With {@link KeyType#MASTERKEY} the device
     * is included without a key, otherwise the given inclusion key is sent along.
     *
     * @param accessPointID
     *            internal ID of the access point to which this command is directed
     * @param deviceIdentifier
     *            identifier of the device to be included
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     * @param inclusionKey
     *            the key used to include the device
     * @param keyType
     *            defines which key is used to enable inclusion mode
     */

    public void enableInclusionMode(String accessPointID, String deviceIdentifier, int requestID,
            byte[] inclusionKey, KeyType keyType) {
        if (accessPointID != null) {
            ICommandDTO commandDTO;
            // The key type decides both the command type and whether inclusionKey is sent. A null
            // keyType throws a NullPointerException here and nothing is sent. LOCALKEY and DEFAULT
            // build the same keyed command with inclusionKey as given. DEFAULT does not replace it
            // with DEFAULT_DEVICE_LOCAL_KEY, so a caller choosing DEFAULT must pass that constant
            // as inclusionKey itself.
            switch (keyType) {
            case LOCALKEY:
                commandDTO = new DeviceInclusionWithKeyCommandDTO(accessPointID, deviceIdentifier,
                        CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.INCLUSION_ONE_WITH_KEY, inclusionKey);
                break;
            // MASTERKEY sends INCLUSION_ONE without any key, so inclusionKey is ignored and may be
            // null on this path.
            case MASTERKEY:
                commandDTO = new DeviceCommandDTO(accessPointID, deviceIdentifier, CALLER_ID_LOW_LEVEL_API, requestID,
                        BackendCommandType.INCLUSION_ONE);
                break;
            // Besides DEFAULT, any KeyType constant added later also lands here and is sent as a
            // keyed inclusion with the given inclusionKey.
            default:
                commandDTO = new DeviceInclusionWithKeyCommandDTO(accessPointID, deviceIdentifier,
                        CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.INCLUSION_ONE_WITH_KEY, inclusionKey);
                break;
            }
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Stops learning mode of the access point network specified by the internal address.
     *
     * @param accessPointID
     *            internal ID of the access point to which this command is directed
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     *
     */
    public void stopInclusionMode(String accessPointID, int requestID) {
        if (accessPointID != null) {
            // The command carries no device ID, so it is not tied to a single device's inclusion
            // request.
            AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointID, CALLER_ID_LOW_LEVEL_API,
                    requestID, BackendCommandType.INCLUSION_STOP);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());

        }
    }

    /**
     * Requests a list of all devices that are known to the access point specified by the internal address of the
     * access point. The devices are delivered asynchronously on the event bus.
     *
     * @param accessPointID
     *            internal ID of the access point to which this command is directed
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void getAllDevices(String accessPointID, int requestID) {
        if (accessPointID != null) {
            AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointID, CALLER_ID_LOW_LEVEL_API,
                    requestID, BackendCommandType.LIST_DEVICES);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Requests a list of all available accesspoints. The accesspoints are delivered asynchronously on the event bus.
     *
     *
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void getAllAccessPoints(int requestID) {
        // This command is not addressed to one access point, so there is no accessPointID to guard
        // and it is always sent.
        BaseCommandDTO commandDTO = new BaseCommandDTO(CALLER_ID_LOW_LEVEL_API, requestID,
                BackendCommandType.LIST_ACCESSPOINTS);
        vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
    }

    /**
     * performs a factory reset on the co processor of the access point given by accessPointID.
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     *
     */
    public void resetAccessPointCoprocessor(String accessPointID, int requestID) {
        if (accessPointID != null) {
            AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointID, CALLER_ID_LOW_LEVEL_API,
                    requestID, BackendCommandType.COPROCESSOR_FACTORY_RESET);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Gets the duty cycle state of the co processor for the given accessPointID. The data is delivered asynchronously
     * on the event bus.
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void getDutyCycleAccessPointCoprocessor(String accessPointID, int requestID) {
        if (accessPointID != null) {
            AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointID, CALLER_ID_LOW_LEVEL_API,
                    requestID, BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Gets the default IP of the co processor of the access point given by accessPointID. The data is delivered
     * asynchronously using the event bus.
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void getDefaultIpAccessPointCoprocessor(String accessPointID, int requestID) {
        if (accessPointID != null) {
            AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointID, CALLER_ID_LOW_LEVEL_API,
                    requestID, BackendCommandType.COPROCESSOR_GET_DEFAULT_IP);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Invokes a readd link partner command on the given accesspoint. The data is delivered asynchronously using the
     * event bus.
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void readdLinkPartnerAccessPointCoprocessor(String accessPointID, int requestID) {
        if (accessPointID != null) {
            AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointID, CALLER_ID_LOW_LEVEL_API,
                    requestID, BackendCommandType.COPROCESSOR_READD_LINKPARTNER);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Enables an inclusion mode for any detected devices on the network. The data is delivered asynchronously on the
     * event bus.
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void enableInclusionModeAllDevices(String accessPointID, int requestID) {
        if (accessPointID != null) {
            AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointID, CALLER_ID_LOW_LEVEL_API,
                    requestID, BackendCommandType.INCLUSION_ALL);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * restores the configuration of a parameter set on device deviceID at channel channelIndex and access point to
     * accessPointID.
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param deviceID
     *            the id of the device for which the config shall be restored
     * @param channelIndex
     *            the channel of the device for which the config shall be restored
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void restoreConfig(String accessPointID, String deviceID, int channelIndex, int requestID) {
        if (accessPointID != null) {
            DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPointID, deviceID, channelIndex,
                    CALLER_ID_LOW_LEVEL_API, requestID, BackendCommandType.DEVICE_CONFIG_RESTORE);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * Performs an update on the device deviceID at access point accessPointID.
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param deviceID
     *            the id of the device for which the update will be performed
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void update(String accessPointID, String deviceID, int requestID) {
        // Unlike most commands here, accessPointID is not checked, so the command is sent even
        // when it is null.
        DeviceCommandDTO commandDTO = new DeviceCommandDTO(accessPointID, deviceID, CALLER_ID_LOW_LEVEL_API, requestID,
                BackendCommandType.DEVICE_DO_UPDATE);
        vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
    }

    /**
     * Cancels a pending update of the device deviceID at access point accessPointID.
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param deviceID
     *            the id of the device whose pending update will be cancelled
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void updateCancel(String accessPointID, String deviceID, int requestID) {
        // As in update, accessPointID is not checked before sending.
        DeviceCommandDTO commandDTO = new DeviceCommandDTO(accessPointID, deviceID, CALLER_ID_LOW_LEVEL_API, requestID,
                BackendCommandType.DEVICE_DO_UPDATE_CANCEL_PENDING);
        vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
    }

    /**
     * Triggers a firmware update of the access point accessPointID.
     *
     * @param accessPointID
     *            the access point to which this command is directed
     * @param nextRequestID
     *            a request id, not used by this command
     */
    public void updateAP(String accessPointID, int nextRequestID) {

        // The map is looked up by name, so every verticle of this Vert.x instance sees the same
        // access point entries.
        LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

        /** mark the start of the blocking period of the access point */
        accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        // An access point missing from the shared map gets no blocking timestamp, but the firmware
        // update below is still sent.
        ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointID);
        if (accessPoint != null) {
            // The stamp is set before the update is sent, so the blocking period is already marked
            // when the access point starts reacting to the update. The value is in milliseconds
            // since the epoch.
            accessPoint.setBlockingResetTimeStamp(System.currentTimeMillis());
        }

        /** trigger the firmware update */
        JsonObject directCallFirmwareUpdate = new JsonObject();
        directCallFirmwareUpdate.put("accesspoint.id", accessPointID);
        // This message goes to a different address than the backend commands and carries neither
        // caller ID nor request ID, so its outcome cannot be matched through nextRequestID. The
        // keys and the command string must match what the consumer of
        // access.point.outgoing.direct.calls reads.
        directCallFirmwareUpdate.put("access.point.command", "access.point.command.firmware.update");
        vertx.eventBus().send("access.point.outgoing.direct.calls", directCallFirmwareUpdate);
    }

    /**
     * Sends a command to the firmware loader to load the firmware for one device type.
     *
     * @param deviceTypeId
     *            the deviceTypeId to update
     * @param manufacturerCode
     *            the manufacturer code
     */
    public void loadFirmware(int deviceTypeId, int manufacturerCode) {

        // DeviceTypeMapKey takes the manufacturer code first and the device type second, the
        // reverse of this method's parameter order. Swapping them silently targets a different
        // device type key.
        FirmwareLoaderDeviceTypeCommandDTO initFirmwareUpdates = new FirmwareLoaderDeviceTypeCommandDTO(
                FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_TYPE,
                new DeviceTypeMapKey(manufacturerCode, deviceTypeId));
        // This goes to the firmware loader address, not the backend. No caller or request ID is
        // involved, so no reply can be matched to a request.
        vertx.eventBus().send("firmware.update.loader.command",
                initFirmwareUpdates.toJson());
    }

    /**
     * Initiate device transfer from accessPointIdOld to accessPointIdNew.
     *
     * @param accessPointIdOld
     *            The accesspoint id of the accesspoint that the devices should be moved from.
     * @param accessPointIdNew
     *            The accesspoint id of the accesspoint that the devices should be moved to.
     * @param requestID
     *            a unique request id, that callers may use to identify the {@link IResponseDTO} of the event bus
     */
    public void accessPointExchangeInit(String accessPointIdOld, String accessPointIdNew, int requestID) {
        // The old access point ID goes first and the new one last in the DTO constructor. No
        // command type is passed here, and neither ID is checked for null before sending.
        AccessPointExchangeCommandDTO accessPointExchange = new AccessPointExchangeCommandDTO(accessPointIdOld,
                CALLER_ID_LOW_LEVEL_API, requestID, accessPointIdNew);
        vertx.eventBus().send("backend.command.hmip", accessPointExchange.toJson());
    }

    /**
     * Loads the access point with its devices from the persistence and, if anything was read, hands it over to the
     * backend container.
     *
     * @param apId
     *            ID of the access point to load.
     * @param nextRequestID
     *            a request id, not used by this command
     *
     */
    public void accessPointLoad(String apId, int nextRequestID) {

        // nextRequestID is not used; the persistence command carries only the command type and
        // apId.
        PersistenceAccessPointCommandDTO accessPointCommandDTO = new PersistenceAccessPointCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES, apId);

        // Unlike the other commands in this class, this one waits for a reply, because the second
        // step depends on the count the persistence reports.
        vertx.eventBus().send("persistence.hmip",
                accessPointCommandDTO.toJson(), new Handler<AsyncResult<Message<JsonObject>>>() {

                    @Override
                    public void handle(AsyncResult<Message<JsonObject>> event) {
                        // A failed reply, such as a timeout or no consumer on the address, ends
                        // the operation silently, and so does an empty body. Nothing is loaded and
                        // the caller is not told.
                        if (event.succeeded() && event.result().body() != null) {
                            // The reply body is expected to hold COUNT as a number.
                            // JsonObject.getInteger returns null for a missing key, and assigning
                            // that to an int throws inside this handler, so nothing is loaded.
                            int readCount = event.result().body().getInteger("COUNT");
                            // Only a positive count forwards the load. With a count of zero the
                            // container is not asked to load anything for apId. The forwarded
                            // message is the same command, serialised again from the DTO captured
                            // by this anonymous class, so that variable must stay effectively
                            // final.
                            if (readCount > 0) {
                                /** now load */
                                vertx.eventBus().send(
                                        "backend.persistence.container.load",
                                        accessPointCommandDTO.toJson());
                            }
                        }
                    }
                });
    }

    /**
     * adds access point to the blacklist.
     *
     * @param accessPointID
     * @param requestID
     */
    public void addAccessPointToBlacklist(String accessPointID, int requestID) {
        if (accessPointID != null) {
            AccessPointBlackListCommandDTO commandDTO = new AccessPointBlackListCommandDTO(accessPointID,
                    CALLER_ID_LOW_LEVEL_API, requestID);
            // Every blacklist entry made through this method carries the same fixed reason
            // parameter. It is set before toJson so that it is part of the sent message.
            commandDTO.setReasonParameter("7");
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
    }

    /**
     * removes access point from the blacklist.
     *
     * @param accessPointID
     * @param requestID
     */
    public void removeAccessPointFromBlacklist(String accessPointID, int requestID) {
        if (accessPointID != null) {
            // Removal reuses the generic access point command with ACCESSPOINT_BLACKLIST_REMOVE
            // and sends no reason.
            AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointID, CALLER_ID_LOW_LEVEL_API,
                    requestID, BackendCommandType.ACCESSPOINT_BLACKLIST_REMOVE);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }

    }

}
