/*
 * Keeps access point and device configuration as Kryo-serialized files in one configured directory
 * and answers persistence commands that arrive as JSON on the Vert.x event bus. start registers
 * the consumer, builds one Kryo instance with custom serializers for devices and access points,
 * and reads the directory from the verticle config. handle decodes the command type, then
 * dispatches in three stages: access point and system commands, then device commands in
 * handleDeviceSpecificCommand, then link partner commands in
 * handleDeviceLinkPartnerSpecificCommand. Loaded objects go into Vert.x local maps shared with
 * device management. Device files are written as .new and rotated through .old to .dev, and the
 * loaders follow the same rule to pick which file is current.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicedescription.channelspecification.configparameter.CurrentDetectionBehavior;
import de.eq3.cbcs.devicedescription.devicespecification.DeviceDescriptionReader;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.AbstractPersistency;
import de.eq3.cbcs.server.core.persistence.InvalidChannelIndexException;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDeviceLinkConfiguration;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.IPersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Persists the configuration of the home-system and its devices in the form of an POJO.
 */
public class KryoPersistenceWorker extends AbstractPersistency implements Handler<Message<JsonObject>> {

    /** The suffix for access point configuration files. */
    private static final String ACCESS_POINT_CONFIG_FILE_SUFFIX = ".ap";
    /** The suffix for access point network key exchange configuration files. */
    private static final String ACCESS_POINT_KEY_EXCHANGE_CONFIG_FILE_SUFFIX = ".apkx";
    /** The suffix for device configuration files. */
    private static final String DEVICE_CONFIG_FILE_SUFFIX = ".dev";
    /** The suffix for new device configuration files. */
    private static final String DEVICE_CONFIG_FILE_NEW_SUFFIX = ".new";
    /** The suffix for old device configuration files. */
    private static final String DEVICE_CONFIG_FILE_OLD_SUFFIX = ".old";

    /** The directory where the configurations will be stored. */
    private String dataDirectory;
    /** Serializer for Access Points and Devices. */
    private Kryo kryo;
    /** Serializer for Devices. */
    private HMIPDeviceSerializer deviceSerializer;
    /** Serializer for Access Points. */
    private HMIPAccessPointSerializer accessPointSerializer;

    /** All hm ip Access Points. */
    private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

    /** An empty reply */
    private final JsonObject emptyReply = new JsonObject();

    /**
     * Starts the worker, registers the consumer, sets up the serializers and prepares the data directory.
     */
    @Override
    public void start() throws Exception {
        // The base class start runs first; the code below uses the inherited vertx and logger
        // fields.
        super.start();

        // REGISTER CONSUMER
        logger.debug("start KryoPersistenceWorker");
        // From here on, messages sent to "persistence.hmip" reach handle.
        vertx.eventBus().consumer("persistence.hmip", this);

        // GET DATA OBJECTS
        this.accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        // The device type map is only passed to the device serializer. The access point map goes
        // to both the serializer and the field, so loads and saves see the same shared entries.
        LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap = vertx.sharedData().getLocalMap(
                "devicemanagement.hmip.devicetypes");

        // DEFINE SERIALIZERS
        deviceSerializer = new HMIPDeviceSerializer(deviceTypesMap, accessPointMap);
        // The access point serializer gets the Vertx instance, while the device serializer gets
        // the two shared maps.
        accessPointSerializer = new HMIPAccessPointSerializer(vertx);

        // A single Kryo instance is used by every load and save method in this class.
        kryo = new Kryo();

        // addDefaultSerializer also matches subclasses. Any ShareableHMIPDevice is therefore
        // written and read through deviceSerializer, including one held as a field inside a
        // PersistentDevice.
        kryo.addDefaultSerializer(ShareableHMIPDevice.class, deviceSerializer);
        // Access points written by writeClassAndObject, and read back by readClassAndObject, go
        // through accessPointSerializer.
        kryo.addDefaultSerializer(ShareableHMIPAccessPoint.class, accessPointSerializer);

        // SET DATA DIRECTORY
        JsonObject config = vertx.getOrCreateContext().config();
        // When the key is absent, the default empty string turns persistence off. handle then
        // answers every command with an empty JSON object, and the load methods do nothing.
        this.dataDirectory = config.getString("directory", "");

        // With no directory configured there is nothing to create or check.
        if (!this.dataDirectory.isEmpty()) {
            // CREATE THE DIRECTORY IF NEEDED
            Path dataDirectoryPath = Paths.get(this.dataDirectory);
            // createDirectories also creates any missing parent directories.
            if (!Files.exists(dataDirectoryPath)) {
                logger.debug("Create datalogging directory");
                try {
                    // A failure here is only logged and start still completes. Later file
                    // operations then fail one command at a time and are logged there.
                    Files.createDirectories(dataDirectoryPath);
                } catch (IOException | SecurityException e) {
                    logger.error("The directory for datalogging could not be created", e);
                }
            } else {
                // A path that exists but is a regular file is only reported. dataDirectory stays
                // set, so later reads and writes under it fail and are logged.
                if (!Files.isDirectory(dataDirectoryPath)) {
                    logger.error("The given datalogging path is not a directory");
                }
            }
        }
    }

    /**
     * Handle the incoming request message.
     */
    @Override
    public void handle(final Message<JsonObject> message) {
        // The command is decoded in two passes. A base DTO first reads the command type from the
        // body.
        IPersistenceCommandDTO commandDTO;

        commandDTO = new PersistenceBaseCommandDTO();
        commandDTO.init(message.body());

        // The command type supplies the concrete DTO class for this command. It is initialised
        // again from the same body, so that the casts in the switch cases find their typed fields.
        commandDTO = commandDTO.getCommandType().getCommandDTO();
        commandDTO.init(message.body());

        // Tracing only. The instanceof checks pick which id, device or access point, goes into the
        // log line.
        if (logger.isTraceEnabled()) {
            if (commandDTO instanceof PersistenceDeviceCommandDTO) {
                logger.trace("DEV {}: Receive persistence command: {}", ((PersistenceDeviceCommandDTO)commandDTO).getDeviceId(),
                                commandDTO.getCommandType());
            } else if (commandDTO instanceof PersistenceAccessPointCommandDTO) {
                logger.trace("AP {}: Receive persistence command: {}", ((PersistenceAccessPointCommandDTO)commandDTO)
                                .getAccessPointId(), commandDTO.getCommandType());
            } else {
                logger.trace("SYSTEM: received persistence command: {}", commandDTO.getCommandType());
            }
        }

        // This check comes after decoding and before any file access. With no directory, even load
        // commands get only an empty object, so LOAD_ACESS_POINT_WITH_DEVICES returns no COUNT.
        if (this.dataDirectory.isEmpty()) {
            message.reply(this.emptyReply);
            return;
        }

        // Every branch below replies exactly once on its normal path. A RuntimeException is
        // answered with the empty reply in the catch. Examples are a ClassCastException when the
        // concrete DTO lacks the type a case casts to, or a KryoException from loadSpecificDevice.
        try {

            // These locals are declared before the switch because all case labels share one scope.
            LocalMap<String, ShareableHMIPDevice> deviceMap;
            ShareableHMIPAccessPoint accessPoint;
            JsonObject response;
            ShareableHMIPDevice device;
            Path accessPointFile;
            AccessPointNetworkKeyExchangeDTO keyExchangeDTO;
            PersistenceAccessPointNetworkKeyExchangeCommandDTO keyExchangeCommandDTO;

            switch (commandDTO.getCommandType()) {
                // ADD and SAVE of an access point do the same thing. Only the access point's own
                // file is written; its devices are not touched.
                case PERSISTENCE_COMMAND_ADD_ACESS_POINT:
                case PERSISTENCE_COMMAND_SAVE_ACESS_POINT:
                    // SAVE ACCESS POINT BUT NOT DEVICES

                    accessPoint = this.accessPointMap.get(((PersistenceAccessPointCommandDTO)commandDTO).getAccessPointId());
                    // Only an access point already in the shared map can be saved. Otherwise
                    // nothing is written, but a reply is still sent.
                    if (accessPoint != null) {
                        saveAccessPoint(accessPoint);
                        message.reply(this.emptyReply);
                        break;
                    } else {
                        logger.trace("The access point (" + ((PersistenceAccessPointCommandDTO)commandDTO).getAccessPointId()
                                        + ") that should have been persisted does not exist");
                        logger.debug("(The received command type was " + commandDTO.getCommandType() + ")");
                        // CONTINUE BUT SEND EMPTY ANSWER
                        message.reply(new JsonObject());
                        break;
                    }

                // Deleting an access point removes its .ap and .apkx files. Device files that
                // belong to it stay on disk.
                case PERSISTENCE_COMMAND_DELETE_ACESS_POINT:
                    // DELETE AN ACCESS POINT

                    accessPointFile = Paths.get(getAccessPointFilePath(((PersistenceAccessPointCommandDTO)commandDTO).getAccessPointId()));
                    try {
                        // deleteIfExists treats a missing file as success. Any other failure is
                        // only traced, and the second delete and the reply still happen.
                        Files.deleteIfExists(accessPointFile);
                    } catch (Exception e) {
                        logger.trace("Could not delete file: " + accessPointFile, e);
                    }
                    // The same id selects the key exchange file, which has the .apkx suffix.
                    accessPointFile = Paths
                                    .get(getAccessPointNetworkKeyExchangeFilePath(((PersistenceAccessPointCommandDTO)commandDTO)
                                                    .getAccessPointId()));
                    try {
                        Files.deleteIfExists(accessPointFile);
                    } catch (Exception e) {
                        logger.trace("Could not delete file: " + accessPointFile, e);
                    }
                    // The reply is empty whether or not either delete succeeded.
                    message.reply(this.emptyReply);
                    break;

                // Loads one access point plus the device files that point to it.
                case PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES:
                    // LOAD ACCESS POINTS WITH DEVICES

                    int count = loadAccessPointWithDevices(((PersistenceAccessPointCommandDTO)commandDTO).getAccessPointId());
                    // The reply echoes the command's own fields with COUNT added. Example: an
                    // existing .ap file plus two matching device files gives COUNT 3; a missing
                    // .ap file with two matching devices gives 2.
                    response = commandDTO.toJson();
                    response.put("COUNT", count);
                    message.reply(response);
                    break;

                // Only access point files are read here. Devices are loaded by a separate command.
                case PERSISTENCE_COMMAND_LOAD_ACESS_POINTS:
                    // LOAD ACCESS POINTS

                    loadAllAccessPoints();
                    message.reply(this.emptyReply);
                    break;

                // Only the .dev file is removed. A .new or .old file left by an interrupted save
                // is not deleted.
                case PERSISTENCE_COMMAND_DELETE_DEVICE:
                    // DELETE A DEVICE

                    Path deviceFile = Paths.get(getDeviceFilePath(((PersistenceDeviceCommandDTO)commandDTO).getDeviceId()));
                    try {
                        Files.deleteIfExists(deviceFile);
                    } catch (Exception e) {
                        logger.trace("Could not delete file: " + deviceFile, e);
                    }

                    message.reply(this.emptyReply);
                    break;

                // Loads every device file in the directory, running migrations and registering
                // each device with its access point.
                case PERSISTENCE_COMMAND_LOAD_DEVICES:
                    // LOAD ALL DEVICES

                    loadAllDevices();
                    message.reply(this.emptyReply);
                    break;

                // loadNetworkKeyExchangeData never returns null, so toJson below is always called.
                // When the file is missing, the reply is an uninitialised DTO's JSON.
                case PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA:
                    // LOAD KEY EXCHANGE DATA FOR NETWORK

                    keyExchangeDTO = loadNetworkKeyExchangeData(((PersistenceAccessPointCommandDTO)commandDTO).getAccessPointId());

                    message.reply(keyExchangeDTO.toJson());
                    break;

                // The same DTO is used both as a key exchange command, for its payload, and as an
                // access point command, for the id.
                case PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA:
                    // SAVE KEY EXCHANGE DATA FOR NETWORK

                    keyExchangeCommandDTO = (PersistenceAccessPointNetworkKeyExchangeCommandDTO)commandDTO;
                    accessPoint = this.accessPointMap.get(((PersistenceAccessPointCommandDTO)commandDTO)
                                    .getAccessPointId());
                    // When the access point is known, its .ap file is written first. The key
                    // exchange file is written whether or not the access point is in the map.
                    if (accessPoint != null) {
                        // Save Access Point for register the accesspoint.
                        saveAccessPoint(accessPoint);
                    }

                    // The id comes from the key exchange DTO. It is the same object as the access
                    // point DTO above, so both ids match.
                    saveNetworkKeyExchangeData(keyExchangeCommandDTO.getAccessPointId(), keyExchangeCommandDTO
                                    .getNetworkKeyExchangeDTO());
                    message.reply(this.emptyReply);
                    break;

                // saveAccessPointBlackList is empty in this class, so this command only replies.
                case PERSISTENCE_COMMAND_SAVE_BLACKLIST:
                    saveAccessPointBlackList();
                    message.reply(this.emptyReply);
                    break;

                // No existence check is made for devices; the reply is always empty.
                case PERSISTENCE_COMMAND_CHECK_DEVICE_EXIST:
                    message.reply(this.emptyReply);
                    break;

                // The reply carries inclusion.accepted, or nothing, as decided in
                // checkAccessPointExistance.
                case PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST:
                    message.reply(checkAccessPointExistance((PersistenceAccessPointCommandDTO)commandDTO));
                    break;

                // Every command not listed above is treated as a device command. The DTO must
                // therefore be a PersistenceDeviceCommandDTO, or the cast fails and the outer
                // catch replies.
                default:

                    // The device map is fetched for each command, from the name that
                    // loadAllDevices and loadAccessPointWithDevices also fill.
                    deviceMap = vertx.sharedData()
                            .getLocalMap("devicemanagement.hmip.devices");
                    device = deviceMap.get(((PersistenceDeviceCommandDTO)commandDTO).getDeviceId());
                    // Device commands work on the live instance in the shared map. An unknown id
                    // is only logged with a warning and answered empty, without touching files.
                    if (device != null) {

                        handleDeviceSpecificCommand(message, commandDTO, device);
                        break;
                    } else {
                        logger.warn("The device (" + ((PersistenceDeviceCommandDTO)commandDTO).getDeviceId()
                                        + ") that should have been persisted does not exist");
                        logger.debug("(The received command type was " + commandDTO.getCommandType() + ")");
                        message.reply(this.emptyReply);
                        break;
                    }
            }

        } catch (RuntimeException ex) {
            // The error is logged and also printed to standard error before the empty reply is
            // sent.
            logger.error("Could not do command: " + commandDTO.getCommandType(), ex);
            ex.printStackTrace();
            // The sender gets an empty object whatever the failure was.
            message.reply(emptyReply);
        }
    }

    /**
     * Check if an access point exists.
     * 
     * @param commandDTO
     *            The access point to check inside
     * @return The result message. <br>
     *         first field : should inclusion accept by save or not
     */
    private JsonObject checkAccessPointExistance(final PersistenceAccessPointCommandDTO commandDTO) {
        // A known access point in the shared map always allows inclusion.
        ShareableHMIPAccessPoint accessPoint = this.accessPointMap.get(commandDTO.getAccessPointId());
        // The message to send
        JsonObject response = new JsonObject();
        // Three results are possible. An access point in the map gives inclusion.accepted true.
        // One not in the map and without an .ap file gives true as well. One not in the map but
        // with an .ap file gives an empty object, so the key is absent rather than false.
        if (accessPoint != null) {
            // already on the list accept insert
            response.put("inclusion.accepted", true);
        } else {
            // The stored file is only checked when the access point is not loaded in memory.
            File accessPointFile = new File(getAccessPointFilePath(commandDTO.getAccessPointId()));
            if (accessPointFile == null || !accessPointFile.exists()) {
                // no stored config file either
                response.put("inclusion.accepted", true);
            }
        }
        // The response holds at most the single key inclusion.accepted.
        return response;
    }

    /**
     * Handle the device specific commands.
     * 
     * @param message
     *            The message containing the system event
     * @param commandDTO
     *            The command to execute
     * @param device
     *            The device that will be affected by the command
     */
    private void handleDeviceSpecificCommand(final Message<JsonObject> message, final IPersistenceCommandDTO commandDTO,
                    final ShareableHMIPDevice device) {
        // Only the save and add cases assign this. The other cases go through inherited helpers or
        // the link handler.
        PersistentDevice deviceConfiguration = null;

        switch (commandDTO.getCommandType()) {

            // Replaces the stored device. The stored configuration values are loaded, the device
            // part is swapped for the live instance, and everything is written back.
            case PERSISTENCE_COMMAND_SAVE_DEVICE:
                // REPLACE THE DEVICE

                deviceConfiguration = loadSpecificDevice(device);
                // Without this call, the device state read from disk would be written back instead
                // of the current in-memory state.
                deviceConfiguration.setDevice(device);
                saveDevice(deviceConfiguration);
                message.reply(this.emptyReply);
                break;

            // Unlike SAVE_DEVICE, the device is not swapped in. If a file exists, its stored
            // device and configuration are written back as they are. If none exists,
            // loadSpecificDevice wraps the live device and that is written.
            case PERSISTENCE_COMMAND_ADD_DEVICE:
                // ADD THE DEVICE ( LOAD OLD CONFIGS AND ADD THEM)

                deviceConfiguration = loadSpecificDevice(device);
                saveDevice(deviceConfiguration);
                message.reply(this.emptyReply);
                break;

            // The DTO is cast twice: to the channel command for the index and to the values
            // command for the values. The concrete DTO has to be both.
            case PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION:
                // UPDATE THE DEVICE CONFIG

                this.saveDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO)commandDTO).getChannelIndex(),
                                        ((PersistenceDeviceChannelValuesCommandDTO)commandDTO).getValues());
                message.reply(this.emptyReply);
                break;

            // The only difference from the next case is the final argument true, which is passed
            // on to the inherited savePendingDeviceConfiguration.
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION:
                // SAVE THE PENDING CONFIGURATIOn

                this.savePendingDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO)commandDTO)
                                .getChannelIndex(), ((PersistenceDeviceChannelValuesCommandDTO)commandDTO)
                                        .getValues(), true);
                message.reply(this.emptyReply);
                break;

            // The same call as above with the final argument false.
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION:
                // SAVE THE PENDING CONFIGURATIOn

                this.savePendingDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO)commandDTO)
                                .getChannelIndex(), ((PersistenceDeviceChannelValuesCommandDTO)commandDTO)
                                        .getValues(), false);
                message.reply(this.emptyReply);
                break;

            // The reply is whatever JSON the inherited helper builds for the given channel.
            case PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION:

                JsonObject outputParameters;

                outputParameters = handleGetDeviceConfigurationCommand(device, ((PersistenceDeviceChannelCommandDTO)commandDTO)
                                .getChannelIndex());
                message.reply(outputParameters);
                break;

            // The pending variant of the load above. Its result is sent as returned.
            case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION:
                JsonObject pendingParameters = handleGetDevicePendingConfigurationCommand(device,
                                ((PersistenceDeviceChannelCommandDTO)commandDTO).getChannelIndex());
                message.reply(pendingParameters);
                break;

            // Any remaining command, including ones this class does not know, is passed to the
            // link handler, which answers unknown ones itself.
            default:

                handleDeviceLinkPartnerSpecificCommand(message, commandDTO, device);
                break;
        }
    }

    /**
     * Handle the device link partner specific commands.
     * 
     * @param message
     *            The message containing the system event
     * @param commandDTO
     *            The command to execute
     * @param device
     *            The device that will be affected by the command
     */
    private void handleDeviceLinkPartnerSpecificCommand(final Message<JsonObject> message, final IPersistenceCommandDTO commandDTO,
                    final ShareableHMIPDevice device) {
        // These are filled before the switch, so every link command shares the same input
        // extraction.
        PersistentDevice deviceConfiguration;
        int channelIndex, linkPartnerChannelIndex;
        String linkPartnerID;
        LinkPartner linkPartner;

        // EXTRACT ALL NEEDED INPUT PARAMETERS
        channelIndex = ((PersistenceDeviceLinkCommandDTO)commandDTO).getChannelIndex();
        linkPartnerID = ((PersistenceDeviceLinkCommandDTO)commandDTO).getSecondDeviceId();
        linkPartnerChannelIndex = ((PersistenceDeviceLinkCommandDTO)commandDTO).getSecondChannelIndex();

        // The stored configuration is read from disk for every link command, including the load
        // commands and the unknown-command default.
        deviceConfiguration = loadSpecificDevice(device);
        // Link changes are written together with the live device state, as in SAVE_DEVICE.
        deviceConfiguration.setDevice(device);

        // The link partner is resolved on the live device's channel, by the partner device id and
        // the partner channel index, before the switch.
        linkPartner = device.getChannel(channelIndex).getLinkPartner(linkPartnerID, linkPartnerChannelIndex);

        switch (commandDTO.getCommandType()) {
            // handleAddDeviceLinkCommand is inherited and is given the loaded configuration and
            // the resolved partner.
            case PERSISTENCE_COMMAND_ADD_DEVICE_LINK:

                handleAddDeviceLinkCommand(device, channelIndex, deviceConfiguration, linkPartner);
                message.reply(this.emptyReply);
                break;

            // Removal works on the same loaded configuration and partner.
            case PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK:

                handleRemoveDeviceLinkCommand(channelIndex, deviceConfiguration, linkPartner);
                message.reply(this.emptyReply);
                break;

            // The values come from the link values DTO, so this command needs that DTO type as
            // well.
            case PERSISTENCE_COMMAND_SAVE_DEVICE_LINK:

                handleSaveDeviceLinkConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
                                ((PersistenceDeviceLinkValuesCommandDTO)commandDTO).getValues());
                message.reply(this.emptyReply);
                break;

            // The true and false variants differ only in the final argument passed to the
            // inherited helper.
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK:

                handleSaveDeviceLinkPendingConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
                                ((PersistenceDeviceLinkValuesCommandDTO)commandDTO).getValues(), true);
                message.reply(this.emptyReply);
                break;

            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION:

                handleSaveDeviceLinkPendingConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
                                ((PersistenceDeviceLinkValuesCommandDTO)commandDTO).getValues(), false);
                message.reply(this.emptyReply);
                break;

            // The answer is whatever the inherited helper builds for this channel and partner.
            case PERSISTENCE_COMMAND_LOAD_DEVICE_LINK:

                JsonObject outputParameters = handleGetDeviceLinkConfigurationCommand(channelIndex,
                                deviceConfiguration, linkPartner);
                // SEND THE ANSWER
                message.reply(outputParameters);
                break;

            case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK:

                // The pending link values are read straight from the loaded configuration, without
                // an inherited helper.
                PersistentDeviceLinkConfiguration pendingLinkConfiguration = deviceConfiguration.getPendingLinkConfiguration(
                                channelIndex, linkPartner);
                // No pending entry for this channel and partner gives an empty object rather than
                // an error.
                if (pendingLinkConfiguration != null) {
                    // The stored value map is wrapped into a JsonObject for the reply.
                    message.reply(new JsonObject(pendingLinkConfiguration.getConfigurationValues()));
                } else {
                    message.reply(new JsonObject());
                }
                break;

            default:
                // The configuration was already loaded above, but nothing is written for an
                // unknown command.
                logger.trace("Unnown command: " + commandDTO.getCommandType());
                message.reply(this.emptyReply);
                break;
        }
    }

    /**
     * Saves an access point.
     * 
     * @param accessPoint
     *            The access point instance
     */
    private void saveAccessPoint(final ShareableHMIPAccessPoint accessPoint) {
        // GET THE CONFIG FILE
        Path accessPointConfigFile = Paths.get(getAccessPointFilePath(accessPoint.getID()));

        // The file is created first. When createOutputStreamOptions returns only SYNC,
        // newOutputStream does not add CREATE and would fail on a missing file.
        if (!Files.exists(accessPointConfigFile)) {
            // IF NOT EXIST CREATE IT
            try {
                // If creation fails, the method returns without attempting the write.
                Files.createFile(accessPointConfigFile);
            } catch (Exception e) {
                logger.error(
                                "AP " + accessPoint.getID() + ": The config file for the AP could not be created",
                                e);
                return;
            }
        }

        // WRITE THE FILE
        try (OutputStream configFileStream = Files.newOutputStream(accessPointConfigFile, createOutputStreamOptions())) {

            // Kryo's Output buffers the bytes it writes and passes them to the file stream.
            Output output = new Output(configFileStream);

            // The class is written ahead of the object, so readClassAndObject in the loaders can
            // restore the type without being told it. The body goes through accessPointSerializer.
            this.kryo.writeClassAndObject(output, accessPoint);
            // Without the flush, the bytes still held in Output's buffer would not reach the file
            // before it is closed.
            output.flush();

            configFileStream.close();

        } catch (IOException e) {
            // A failed write is only logged and no reply reports it. An existing file may be left
            // partly written.
            logger.error("AP " + accessPoint.getID() + ": The config file for the AP could not be written", e);
        }
    }

    /**
     * This class keeps no blacklist file. The command is accepted and answered without storing
     * anything.
     */
    @Override
    public void saveAccessPointBlackList() {
        // nothing to do
    }

    /**
     * Load all Access Points
     */
    @Override
    public void loadAllAccessPoints() {
        // With no directory configured, nothing is loaded and the map stays as it is.
        if (!this.dataDirectory.isEmpty()) {
            // GET THE MAPS
            LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData().getLocalMap(
                            "devicemanagement.hmip.accesspoints");

            // PARSE THE FILES
            Path dataDirectoryPath = Paths.get(this.dataDirectory);
            // Every directory entry is visited in the order the file system returns them. Entries
            // with other suffixes are ignored.
            try (DirectoryStream<Path> filePaths = Files.newDirectoryStream(dataDirectoryPath)) {
                for (Path filePath: filePaths) {
                    String filename = filePath.getFileName().toString();

                    // Matching uses endsWith, so .apkx key exchange files and device files never
                    // match here.
                    if (filename.endsWith(ACCESS_POINT_CONFIG_FILE_SUFFIX)) {

                        // READ THE FILE
                        try (InputStream inputStream = Files.newInputStream(Paths.get(this.dataDirectory + getSeparator()
                                            + filename))) {
                            Input input = new Input(inputStream);
                            // The type comes from the class that saveAccessPoint wrote ahead of
                            // the object.
                            Object deserizedObject = this.kryo.readClassAndObject(input);
                            inputStream.close();

                            // CAST THE DESERIALIZED OBJECT
                            ShareableHMIPAccessPoint deserizedAccessPoint = (ShareableHMIPAccessPoint)deserizedObject;

                            // REGISTER THE ACCESS POINT
                            accessPointMap.put(deserizedAccessPoint.getID(), deserizedAccessPoint);
                            // addAccessPointToRouterMap is inherited and is called for every
                            // access point loaded from disk.
                            addAccessPointToRouterMap(deserizedAccessPoint);

                            if (logger.isDebugEnabled()) {
                                logger.debug("Load access point from file: " + deserizedAccessPoint.getID());
                            }
                        } catch (IOException | KryoException e) {
                            // A file that cannot be read or parsed is skipped, and the loop goes
                            // on with the next entry.
                            logger.error("The config file " + filename + " could not be read or parsed", e);
                        }
                    }
                }
            } catch (IOException e) {
                // A listing failure stops all loading; only the directory path is logged, without
                // the exception.
                logger.error("The files in the directory " + dataDirectoryPath + " could not be listed");
            }
        }
    }

    /**
     * Loads an Access Points and his devices from the file system.
     * @param accessPointId 
     *            The id of the access point
     * @return The number of loaded access points and devices
     */
    @Override
    public int loadAccessPointWithDevices(final String accessPointId) {
        // The count is the number of objects registered: one for the access point file if it
        // loads, plus one per matching device.
        int count = 0;

        if (!this.dataDirectory.isEmpty()) {
            // GET THE MAPS
            LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData().getLocalMap(
                            "devicemanagement.hmip.accesspoints");

            // GET THE CONFIG FILE
            Path accessPointConfigFile = Paths.get(getAccessPointFilePath(accessPointId));

            // A missing .ap file adds nothing to the count, but the device scan below still runs.
            if (Files.exists(accessPointConfigFile)) {

                // READ THE FILE
                try (InputStream inputStream = Files.newInputStream(accessPointConfigFile)) {
                    Input input = new Input(inputStream);
                    Object deserizedObject = this.kryo.readClassAndObject(input);
                    inputStream.close();

                    // CAST THE DESERIALIZED OBJECT
                    ShareableHMIPAccessPoint deserizedAccessPoint = (ShareableHMIPAccessPoint)deserizedObject;
                    // The count goes up only after a successful read and cast.
                    count++;
                    // REGISTER THE ACCESS POINT
                    accessPointMap.put(deserizedAccessPoint.getID(), deserizedAccessPoint);
                    // This registration matches what loadAllAccessPoints does for each file.
                    addAccessPointToRouterMap(deserizedAccessPoint);

                    if (logger.isDebugEnabled()) {
                        logger.debug("Load access point from file: " + deserizedAccessPoint.getID());
                    }

                } catch (IOException | KryoException e) {
                    logger.error("The config file " + accessPointConfigFile.toAbsolutePath()
                                    + " could not be read or parsed", e);
                }
            }

            // GET THE MAPS
            LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData()
                    .getLocalMap("devicemanagement.hmip.devices");

            // PARSE THE FILES
            Path dataDirectoryPath = Paths.get(this.dataDirectory);
            // Every device file in the directory is read. Only the devices whose access point id
            // equals the requested one are kept.
            try (DirectoryStream<Path> filePaths = Files.newDirectoryStream(dataDirectoryPath)) {
                for (Path filePath: filePaths) {
                    boolean loadFile = false;
                    String filename = filePath.getFileName().toString();

                    // File selection rule, the same as in loadAllDevices. X.dev is always loaded.
                    // X.new is loaded only when X.dev is missing and X.old exists, which is the
                    // state after renameDeviceFile moved .dev to .old but could not move .new.
                    // X.new alone, or next to X.dev, is ignored, and .old is never read.
                    if (filename.endsWith(DEVICE_CONFIG_FILE_SUFFIX)) {
                        loadFile = true;
                    } else if (filename.endsWith(DEVICE_CONFIG_FILE_NEW_SUFFIX)) {
                        String configFileName = filename.replace(DEVICE_CONFIG_FILE_NEW_SUFFIX,
                                        DEVICE_CONFIG_FILE_SUFFIX);
                        Path configFile = Paths.get(this.dataDirectory + getSeparator() + configFileName);
                        String oldConfigFileName = filename.replace(DEVICE_CONFIG_FILE_NEW_SUFFIX,
                                        DEVICE_CONFIG_FILE_OLD_SUFFIX);
                        Path oldConfigFile = Paths.get(this.dataDirectory + getSeparator() + oldConfigFileName);

                        // Example: with X.old and X.new present and no X.dev, X.new is the newest
                        // complete save and is loaded.
                        if (!Files.exists(configFile) && Files.exists(oldConfigFile)) {
                            loadFile = true;
                        }
                    }

                    if (loadFile) {

                        // READ THE FILE
                        try (InputStream inputStream = Files.newInputStream(Paths.get(this.dataDirectory + getSeparator()
                                            + filename))) {
                            Input input = new Input(inputStream);
                            Object deserizedObject = this.kryo.readClassAndObject(input);
                            inputStream.close();

                            // CAST THE DESERIALIZED OBJECT
                            ShareableHMIPDevice deserizedDevice = null;
                            // Both a bare device and a PersistentDevice wrapper are accepted. Only
                            // the device is kept; no migration or configuration handling happens
                            // here, unlike in loadAllDevices.
                            if (deserizedObject instanceof ShareableHMIPDevice) {
                                deserizedDevice = (ShareableHMIPDevice)deserizedObject;
                            } else {
                                if (deserizedObject instanceof PersistentDevice) {
                                    deserizedDevice = ((PersistentDevice)deserizedObject).getDevice();
                                } else {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Invalid file content: " + filename);
                                    }
                                    // continue leaves the try block, so the resource statement
                                    // still closes the stream.
                                    continue;
                                }
                            }

                            // IF DEVICE BELONG TO ACCESSPOINT
                            if (deserizedDevice.getAccessPoint().getID().equals(accessPointId)) {
                                // The device is attached to its access point object before it goes
                                // into the shared device map.
                                deserizedDevice.getAccessPoint().addDevice(deserizedDevice);
                                // REGISTER THE DEVICE
                                count++;
                                // Devices of other access points are read but neither registered
                                // nor counted.
                                deviceMap.put(deserizedDevice.getID(), deserizedDevice);

                                if (logger.isDebugEnabled()) {
                                    logger.debug("Load device from file: " + deserizedDevice.getID());
                                }
                            }
                        } catch (IOException | KryoException e) {
                            logger.error("The config file " + filename + " could not be read or parsed", e);
                        }
                    }
                }
            } catch (IOException e) {
                logger.error("The files in the directory " + dataDirectoryPath + " could not be listed");
            }
        }

        // With no directory configured, the result is 0.
        return count;
    }

    /**
     * Saves a device.
     * 
     * @param device
     *            The device instance
     */
    @Override
    public void saveDevice(final PersistentDevice device) {
        // GET THE CONFIG FILE
        Path deviceConfigFile = Paths.get(getDeviceNewFilePath(device.getDevice().getID()));

        // The save always goes to the .new file, never straight to .dev. The file is created first
        // for the same reason as in saveAccessPoint.
        if (!Files.exists(deviceConfigFile)) {
            // IF NOT EXIST CREATE IT
            try {
                // Creation failure ends the save, and .dev keeps its previous content.
                Files.createFile(deviceConfigFile);
            } catch (Exception e) {
                logger.error("AP " + device.getDevice().getAccessPoint().getID()
                                + ": The config file for device " + device.getDevice().getID()
                                + " could not be created", e);
                return;
            }
        }

        // WRITE THE FILE
        try (OutputStream configFileStream = Files.newOutputStream(deviceConfigFile, createOutputStreamOptions())) {

            Output output = new Output(configFileStream);

            // The whole PersistentDevice, with device and configurations, is written with its
            // class name ahead. The device field inside it goes through deviceSerializer.
            this.kryo.writeClassAndObject(output, device);

            // The flush pushes Kryo's buffered bytes into the file before the stream is closed.
            output.flush();

            // The stream is closed here, before the try block ends, so that the file is closed
            // before renameDeviceFile moves it.
            configFileStream.close();

            // Rotation runs only after a successful write. If the write throws, the partial .new
            // file stays, but loaders ignore it while .dev exists.
            this.renameDeviceFile(device);

        } catch (IOException e) {
            logger.error("AP " + device.getDevice().getAccessPoint().getID() + ": The config file for device "
                            + device.getDevice().getID() + " could not be written", e);
        }
    }

    /**
     * Renames all necessary device files
     * @param device
     *            The device instance
     */
    private void renameDeviceFile(final PersistentDevice device) {
        // Each device has three paths from the same id: .dev is current, .new is just written, and
        // .old is the previous copy during rotation.
        Path deviceConfigFile = Paths.get(getDeviceFilePath(device.getDevice().getID()));
        Path deviceConfigNewFile = Paths.get(getDeviceNewFilePath(device.getDevice().getID()));
        Path deviceConfigOldFile = Paths.get(getDeviceOldFilePath(device.getDevice().getID()));

        // Existence is checked once, before any change. The branches below work from these values
        // rather than checking again.
        final boolean normalFileExists = Files.exists(deviceConfigFile);
        final boolean oldFileExists = Files.exists(deviceConfigOldFile);
        final boolean newFileExists = Files.exists(deviceConfigNewFile);

        // A leftover .old from an earlier interrupted rotation is removed first, so that the move
        // of .dev to .old does not meet an existing target.
        if (oldFileExists) {
            try {
                Files.delete(deviceConfigOldFile);
            } catch (Exception e) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("AP {}: The old configuration file from device {} could not be deleted", device
                                    .getDevice().getAccessPoint().getID(), device.getDevice().getID());
                }
            }
        }
        // Normal rotation: .dev becomes .old, .new becomes .dev, then .old is deleted. After the
        // first move the directory holds .old and .new without .dev, which loaders resolve to
        // .new. At each step a complete copy can still be found.
        if (normalFileExists && newFileExists) {
            try {
                // A failure is only logged. The method still tries to move .new into place.
                Files.move(deviceConfigFile, deviceConfigOldFile, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("AP {}: The dev configuration file from device {} could not be renamed", device
                                    .getDevice().getAccessPoint().getID(), device.getDevice().getID());
                }
            }
            try {
                // This is the step that makes the new data current.
                Files.move(deviceConfigNewFile, deviceConfigFile, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("AP {}: The new configuration file from device {} could not be renamed", device
                                    .getDevice().getAccessPoint().getID(), device.getDevice().getID());
                }
                // KEEP THE OLD FILE: LOADING TAKES THE NEW ONE WHILE THE OLD ONE EXISTS
                return;
            }
            try {
                // The previous copy is removed only after .new has become .dev.
                Files.delete(deviceConfigOldFile);
            } catch (Exception e) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("AP {}: The old configuration file from device {} could not be deleted", device
                                    .getDevice().getAccessPoint().getID(), device.getDevice().getID());
                }
            }
        } else if (!normalFileExists && newFileExists) {
            try {
                Files.move(deviceConfigNewFile, deviceConfigFile, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("AP {}: The new configuration file from device {} could not be renamed", device
                                    .getDevice().getAccessPoint().getID(), device.getDevice().getID());
                }
            }
        }
    }

    /**
     * Load all devices
     */
    @Override
    @EnsuresCondition("persistent.data.loaded")
    public void loadAllDevices() {
        // With no directory configured, nothing is loaded and the condition below is not
        // fulfilled.
        if (!this.dataDirectory.isEmpty()) {
            // GET THE MAPS
            LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData()
                    .getLocalMap("devicemanagement.hmip.devices");

            // PARSE THE FILES
            Path dataDirectoryPath = Paths.get(this.dataDirectory);
            // The file selection below is the same as in loadAccessPointWithDevices: .dev always,
            // .new only when .dev is missing and .old exists.
            try (DirectoryStream<Path> filePaths = Files.newDirectoryStream(dataDirectoryPath)) {
                for (Path filePath: filePaths) {
                    boolean loadFile = false;
                    String filename = filePath.getFileName().toString();

                    if (filename.endsWith(DEVICE_CONFIG_FILE_SUFFIX)) {
                        loadFile = true;
                    } else if (filename.endsWith(DEVICE_CONFIG_FILE_NEW_SUFFIX)) {
                        String configFileName = filename.replace(DEVICE_CONFIG_FILE_NEW_SUFFIX,
                                        DEVICE_CONFIG_FILE_SUFFIX);
                        Path configFile = Paths.get(this.dataDirectory + getSeparator() + configFileName);
                        String oldConfigFileName = filename.replace(DEVICE_CONFIG_FILE_NEW_SUFFIX,
                                        DEVICE_CONFIG_FILE_OLD_SUFFIX);
                        Path oldConfigFile = Paths.get(this.dataDirectory + getSeparator() + oldConfigFileName);

                        if (!Files.exists(configFile) && Files.exists(oldConfigFile)) {
                            loadFile = true;
                        }
                    }

                    if (loadFile) {

                        // READ THE FILE
                        try (InputStream inputStream = Files.newInputStream(Paths.get(this.dataDirectory + getSeparator()
                                            + filename))) {
                            Input input = new Input(inputStream);
                            // Files may hold a VersionendPersistentDevice or a plain
                            // PersistentDevice; the class name stored in the file decides which.
                            Object deserizedObject = this.kryo.readClassAndObject(input);
                            inputStream.close();

                            // CAST THE DESERIALIZED OBJECT
                            VersionendPersistentDevice persistentDevice = null;
                            // A plain PersistentDevice is wrapped into a
                            // VersionendPersistentDevice so migration can read and set a release
                            // version.
                            if (deserizedObject instanceof VersionendPersistentDevice) {
                                persistentDevice = (VersionendPersistentDevice)deserizedObject;
                            } else {
                                if (deserizedObject instanceof PersistentDevice) {
                                    persistentDevice = new VersionendPersistentDevice((PersistentDevice)deserizedObject);
                                } else {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Invalid file content: " + filename);
                                    }
                                    // Any other content, such as a bare device without
                                    // configuration, is skipped here, although
                                    // loadAccessPointWithDevices accepts it.
                                    continue;
                                }
                            }

                            if (persistentDevice != null) {
                                // Migration may change configuration values and write the file
                                // back before the device is registered.
                                migrateDeviceIfNeeded(persistentDevice);
                            }

                            ShareableHMIPDevice deserizedDevice = persistentDevice.getDevice();

                            // REGISTER THE DEVICE
                            ShareableHMIPAccessPoint accessPoint = (ShareableHMIPAccessPoint)deserizedDevice.getAccessPoint();
                            // Only channel 0's stored configuration goes with the device to its
                            // access point. An InvalidChannelIndexException here skips this device
                            // before it is registered.
                            JsonObject deviceConfiguration = persistentDevice.getConfiguration()
                                    .getConfigurationValues(0);

                            // The device is added to its access point first and then to the shared
                            // device map.
                            accessPoint.addExistingDevice(deserizedDevice, deviceConfiguration);
                            deviceMap.put(deserizedDevice.getID(), deserizedDevice);

                            if (deserizedDevice != null) {
                                // The listener mode is only updated when channel 0 of the live
                                // device defines BURST_RX or PERMANENT_FULL_RX. The values come
                                // from the stored channel 0 configuration, and the last argument
                                // is false.
                                IChannel maintenanceChannel = deserizedDevice.getChannel(0);
                                if (maintenanceChannel != null
                                                && (maintenanceChannel.getConfigurationParameter("BURST_RX") != null
                                                || maintenanceChannel.getConfigurationParameter("PERMANENT_FULL_RX") != null)) {
                                    try {
                                        updateListenerModeByParameter(deserizedDevice, persistentDevice.getConfiguration()
                                                        .getConfigurationValues(0).getMap(), false);
                                    } catch (InvalidChannelIndexException e) {
                                        logger.error(
                                                        deserizedDevice.getID()
                                                                        + " could not update listener mode, maintenance channel configuration not found",
                                                        e);
                                    }
                                }
                            }

                            if (logger.isDebugEnabled()) {
                                logger.debug("Load device from file: " + deserizedDevice.getID());
                            }
                        } catch (IOException | KryoException | InvalidChannelIndexException e) {
                            // One unreadable or invalid file is logged and skipped; the loop goes
                            // on with the next file.
                            logger.error("The config file " + filename + " could not be read or parsed", e);
                        }
                    }
                }
            } catch (IOException e) {
                logger.error("The files in the directory " + dataDirectoryPath + " could not be listed");
            }
            // This signals the persistent.data.loaded condition declared on this method. It
            // happens after the listing, even when individual files failed or the listing itself
            // failed.
            Condition.fulfilled(this);
        }
    }

    /**
     * In case of an update or an allocated unknown value it's necessary to migrate a device configuration to new
     * allocated defaults.
     * @param persistentDevice
     *            The device for migration
     */
    private void migrateDeviceIfNeeded(final VersionendPersistentDevice persistentDevice) {
        // Any migration step that runs sets this, so the device is written back once at the end.
        boolean saveNeeded = false;
        // The steps are checked in order and each raises the version. Example: a device at version
        // 0 goes through all three steps and is saved once at version 3, while one already at 2
        // only runs the last step.
        if (persistentDevice.getReleaseVersion() < 1) {
            // Changes apply only to the listed device type ids with this manufacturer code. The
            // version is raised for every device, so other devices are not checked again.
            if (persistentDevice.getDevice().getDeviceType().getManufacturerCode() == DeviceDescriptionReader.EQ3_MANUFACTURER_CODE) {
                if (persistentDevice.getDevice().getDeviceType().getId() == 0x0102
                                || persistentDevice.getDevice().getDeviceType().getId() == 0x011e
                                || persistentDevice.getDevice().getDeviceType().getId() == 0x010a
                                || persistentDevice.getDevice().getDeviceType().getId() == 0x0125
                                || persistentDevice.getDevice().getDeviceType().getId() == 0x0126
                ) {
                    // set LOW_BAT_LIMIT to its default value in the pending configuration
                    try {
                        // The default comes from the description of channel 0's LOW_BAT_LIMIT
                        // parameter.
                        Object defaultValue = persistentDevice.getDevice().getDeviceDescription()
                                        .getChannelDescriptionList().get(0)
                                        .getChannelTypeDescription().getConfigurationDescription()
                                        .getParameter("LOW_BAT_LIMIT")
                                        .getDefaultValue();

                        // Only the pending configuration gets the default; the active
                        // configuration keeps its value.
                        JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(0);
                        configPending.put("LOW_BAT_LIMIT", defaultValue);
                        // The changed values are written back explicitly with
                        // setConfigurationValues.
                        persistentDevice.getPendingConfiguration().setConfigurationValues(0, configPending.getMap());
                        // The device is marked as having a pending configuration.
                        persistentDevice.getDevice().setDeviceConfigPending(true);
                    } catch (InvalidChannelIndexException e) {
                        // On failure the trace is printed and the version is still raised below,
                        // so this step is not retried on a later load.
                        e.printStackTrace();
                    }
                }
            }

            persistentDevice.setReleaseVersion(1);
            saveNeeded = true;
        }

        if (persistentDevice.getReleaseVersion() < 2) {
            if (persistentDevice.getDevice().getDeviceType().getManufacturerCode() == DeviceDescriptionReader.EQ3_MANUFACTURER_CODE) {
                if (persistentDevice.getDevice().getDeviceType().getId() == 0x0140
                                || persistentDevice.getDevice().getDeviceType().getId() == 0x010b
                                || persistentDevice.getDevice().getDeviceType().getId() == 0x0129
                                || persistentDevice.getDevice().getDeviceType().getId() == 0x0138
                                || persistentDevice.getDevice().getDeviceType().getId() == 0x0139
                                || persistentDevice.getDevice().getDeviceType().getId() == 0x011a
                                || persistentDevice.getDevice().getDeviceType().getId() == 0x0119
                ) {
                    try {
                        // BURST_RX is removed from both the active and pending channel 0
                        // configuration of the listed types.
                        JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(0);
                        config.remove("BURST_RX");
                        persistentDevice.getConfiguration().setConfigurationValues(0, config.getMap());

                        JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(0);
                        configPending.remove("BURST_RX");
                        persistentDevice.getPendingConfiguration().setConfigurationValues(0, configPending.getMap());
                    } catch (InvalidChannelIndexException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The version is raised even when the device type did not match or the edit failed.
            persistentDevice.setReleaseVersion(2);
            saveNeeded = true;
        }

        if (persistentDevice.getReleaseVersion() < 3) {
            if (persistentDevice.getDevice().getDeviceType().getManufacturerCode() == DeviceDescriptionReader.EQ3_MANUFACTURER_CODE) {
                if (persistentDevice.getDevice().getDeviceType().getId() == 0x0163
                                || persistentDevice.getDevice().getDeviceType().getId() == 0x0120
                ) {
                    try {
                        // channels 4-6
                        for (int i = 4; i <= 6; i++) {
                            JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(i);
                            config.remove("CURRENTDETECTION_BEHAVIOR");
                            persistentDevice.getConfiguration().setConfigurationValues(i, config.getMap());

                            JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(i);
                            configPending.remove("CURRENTDETECTION_BEHAVIOR");
                            persistentDevice.getPendingConfiguration().setConfigurationValues(i, configPending.getMap());
                        }
                        // channel 3
                        JsonObject config = persistentDevice.getConfiguration().getConfigurationValues(3);
                        // Only the active configuration of channel 3 is set to the enum constant's
                        // name; its pending configuration is left alone.
                        config.put("CURRENTDETECTION_BEHAVIOR", CurrentDetectionBehavior.CURRENTDETECTION_ACTIVE.name());
                        persistentDevice.getConfiguration().setConfigurationValues(3, config.getMap());
                    } catch (InvalidChannelIndexException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Version 3 is the highest this method knows; devices at 3 or above pass through
            // unchanged.
            persistentDevice.setReleaseVersion(3);
            saveNeeded = true;
        }

        if (saveNeeded) {
            // The save goes through the normal .new and rotation path, so the migrated state
            // replaces the file just read.
            saveDevice(persistentDevice);
        }

    }

    /**
     * Load a specific device.
     * 
     * @param device
     *            Specifica the device config type and the id of the device
     * 
     * @return The loaded device
     */
    @Override
    public PersistentDevice loadSpecificDevice(final ShareableHMIPDevice device) {
        // This overload delegates with fetchConfigOnly set to false.
        return this.loadSpecificDevice(device, false);
    }

    /**
     * Load a specific device.
     * 
     * @param device
     *            Specifica the device config type and the id of the device
     * @param fetchConfigOnly
     *            Flag whether to fetch config only
     * 
     * @return The loaded device
     */
    @Override
    public PersistentDevice loadSpecificDevice(final ShareableHMIPDevice device, final boolean fetchConfigOnly) {
        // GET THE CONFIG FILE
        Path deviceConfigFile = Paths.get(getDeviceFilePath(device.getID()));
        Path deviceConfigNewFile = Paths.get(getDeviceNewFilePath(device.getID()));
        Path deviceConfigOldFile = Paths.get(getDeviceOldFilePath(device.getID()));
        final boolean normalFileExists = Files.exists(deviceConfigFile);
        final boolean newFileExists = Files.exists(deviceConfigNewFile);
        final boolean oldFileExists = Files.exists(deviceConfigOldFile);

        // Returns a fresh wrapper around the live device when there is no usable file. Example:
        // only X.new without X.old gives a fresh wrapper; X.new with X.old uses X.new.
        if (!normalFileExists && (!newFileExists || !oldFileExists)) {
            // NO FILE EXIST => NO DATA AVAILABLE
            return new VersionendPersistentDevice(device);
        }

        // This is the same rule the loaders use: .new counts only when .dev is missing and .old
        // exists.
        if (!normalFileExists && newFileExists && oldFileExists) {
            deviceConfigFile = deviceConfigNewFile;
        }

        // READ THE FILE
        try (InputStream inputStream = Files.newInputStream(deviceConfigFile)) {
            Input input = new Input(inputStream);
            Object deserizedObject = this.kryo.readClassAndObject(input);
            inputStream.close();

            // A versioned wrapper is returned as it was stored.
            if (deserizedObject != null && deserizedObject instanceof VersionendPersistentDevice) {
                return (VersionendPersistentDevice)deserizedObject;
            }

            if (deserizedObject != null && deserizedObject instanceof PersistentDevice) {
                // A plain PersistentDevice is returned without being wrapped or migrated. Any
                // other content gives a fresh wrapper around the live device.
                return (PersistentDevice)deserizedObject;
            } else {
                return new VersionendPersistentDevice(device);
            }
        } catch (IOException e) {
            // Only IOException is handled here. A KryoException is a RuntimeException and reaches
            // the catch in handle, so the command is answered empty and nothing is saved.
            logger.error("The config file of the device " + device.getID() + " could not be read", e);
            return new VersionendPersistentDevice(device);
        }
    }

    /**
     * Save the network key exchange config.
     * 
     * @param accessPointId
     *            The ID of the access point to save data for
     * @param keyExchangeDTO
     *            The data to save
     */
    @Override
    public void saveNetworkKeyExchangeData(final String accessPointId, final AccessPointNetworkKeyExchangeDTO keyExchangeDTO) {
        // The key exchange data lives in a separate .apkx file next to the access point file.
        Path apKeyExchangeFile = Paths.get(getAccessPointNetworkKeyExchangeFilePath(accessPointId));

        // CREATE FILE
        if (!Files.exists(apKeyExchangeFile)) {

            try {
                // If creation fails, the method returns without writing, and the caller still
                // replies empty.
                Files.createFile(apKeyExchangeFile);
            } catch (IOException e) {
                logger.error("AP " + accessPointId + ": The config file for the AP network key exchange could not be created",
                                e);
                return;
            }
        }

        // WRITE THE FILE
        try (OutputStream configFileStream = Files.newOutputStream(apKeyExchangeFile)) {
            // Stored as JSON text rather than through Kryo. newOutputStream without options
            // truncates the old content, and getBytes uses the platform default charset, which is
            // also what the loader uses to decode.
            configFileStream.write(keyExchangeDTO.toJson().toString().getBytes());
            configFileStream.close();
        } catch (IOException e) {
            logger.error("AP " + accessPointId
                            + ": The config file for the AP network key exchange could not be written", e);
        }

    }

    /**
     * Loads the network key exchange data.
     * 
     * @param accessPointId
     *            The ID of the access point to load data for
     */
    @Override
    public AccessPointNetworkKeyExchangeDTO loadNetworkKeyExchangeData(final String accessPointId) {
        Path apKeyExchangeFile = Paths.get(getAccessPointNetworkKeyExchangeFilePath(accessPointId));
        // When the file is missing or unreadable, a fresh, uninitialised DTO is returned, so
        // callers never get null.
        AccessPointNetworkKeyExchangeDTO keyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();

        if (Files.exists(apKeyExchangeFile)) {

            try {
                byte[] buffer = Files.readAllBytes(apKeyExchangeFile);
                // The bytes are decoded with the platform default charset, the same one used when
                // writing. A parse error is not caught here and reaches handle's catch.
                JsonObject json = new JsonObject(new String(buffer));
                keyExchangeDTO.init(json);
            } catch (IOException e) {
                logger.error("AP " + accessPointId + ": The config file for the AP network key exchange could not be read", e);
            }
        }

        return keyExchangeDTO;
    }

    /**
     * Get the path of the access point configuration file.
     * 
     *@param accessPointID The access point id
     *@return The file path
     */
    private String getAccessPointFilePath(final String accessPointID) {
        // The path is formed by string concatenation: directory, separator, id, suffix. Example:
        // directory data and id X give data/X.ap on a system whose separator is a slash.
        return this.dataDirectory + getSeparator() + accessPointID + ACCESS_POINT_CONFIG_FILE_SUFFIX;
    }

    /**
     * Get the path of the access point network key exchange configuration file.
     * 
     *@param accessPointID The access point id
     *@return The file path
     */
    private String getAccessPointNetworkKeyExchangeFilePath(final String accessPointID) {
        // The same pattern with the .apkx suffix.
        return this.dataDirectory + getSeparator() + accessPointID + ACCESS_POINT_KEY_EXCHANGE_CONFIG_FILE_SUFFIX;
    }

    /**
     * Get the path of the device configuration file.
     * 
     *@param deviceID The device id
     *@return The file path
     */
    private String getDeviceFilePath(final String deviceID) {
        // The current device file, the only one that DELETE_DEVICE removes.
        return this.dataDirectory + getSeparator() + deviceID + KryoPersistenceWorker.DEVICE_CONFIG_FILE_SUFFIX;
    }

    /**
     * Get the path of the device new configuration file.
     * 
     *@param deviceID The device id
     *@return The file path
     */
    private String getDeviceNewFilePath(final String deviceID) {
        // The target of every device save before rotation.
        return this.dataDirectory + getSeparator() + deviceID + KryoPersistenceWorker.DEVICE_CONFIG_FILE_NEW_SUFFIX;
    }

    /**
     * Get the path of the device old configuration file.
     * 
     *@param deviceID The device id
     *@return The file path
     */
    private String getDeviceOldFilePath(final String deviceID) {
        // This holds the previous .dev during rotation. It is never loaded directly; it only
        // signals that a .new file is current.
        return this.dataDirectory + getSeparator() + deviceID + KryoPersistenceWorker.DEVICE_CONFIG_FILE_OLD_SUFFIX;
    }

    /**
     * Get the OS dependend separator for the current vm.
     * 
     *@return The separator string
     */
    private String getSeparator() {
        // This is the default file system's separator, a slash on Unix-like systems and a
        // backslash on Windows.
        return FileSystems.getDefault().getSeparator();
    }

    /**
     * Create Kryo Output Stream Options
     * @return the options
     */
    private StandardOpenOption[] createOutputStreamOptions() {
        // When the property is true, device and access point writes request SYNC, so each write
        // reaches the storage device before returning. The default is false.
        if (ServiceProperties.getBool("Persistence.AlwaysSync", false)) {
            return new StandardOpenOption[] {StandardOpenOption.SYNC};
        }
        // An empty array makes newOutputStream use its defaults: CREATE, TRUNCATE_EXISTING and
        // WRITE.
        return new StandardOpenOption[0];
    }
}
