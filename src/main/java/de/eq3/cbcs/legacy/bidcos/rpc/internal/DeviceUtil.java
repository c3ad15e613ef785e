/*
 * Maps the HMIP devices held in the Vert.x shared local map devicemanagement.hmip.devices onto the
 * legacy BidCos RPC model, and turns legacy RPC calls back into HMIP commands. A legacy address is
 * a device ID with the prefix length cut off, optionally followed by ':' and a channel index.
 * getDeviceID and getChannelIndex resolve such addresses, and most public methods start with that
 * pair followed by getDevice. Reads are mostly answered from the shared device state, while
 * writes, link changes, exclusion and updates are sent as command DTOs over the event bus to
 * backend.command.hmip, and their answers arrive later under the caller's requestID. All methods
 * are static and share four class-level fields: the address prefix, a Properties table of legacy
 * overrides, the enum-to-ordinal switch, and one buffered set-value command that setValue fills
 * until checkRequiredValues sees a complete parameter group.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.legacy.bidcos.rpc.IBackendApi;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParameterDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.UndefinedValue;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceExclusionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Little helpers for mapping between HMIP and BidCos device descriptions.
 */
public class DeviceUtil {
    // Device States
    public static final String DEVICE_STATE_UPDATE_PENDING = "UPDATE_PENDING";

    // Device deletion
    public static final int DELETE_FLAG_FORCE = 0x02;
    public static final int DELETE_FLAG_DEFER = 0x04;

    // Addresses
    public static final String ADDRESS_SEPARATOR = ":";
    /**
     * Channel index reported for an address without ':'. Every list size is greater than -1, so
     * the common guard 'getChannelList().size() > channelIndex' always lets device-level addresses
     * through; methods that do not allow a device address test for this value separately.
     */
    public static final int DEVICE_CHANNEL_INDEX = -1;

    public static final int MAINTENANCE_CHANNEL_IDX = 0;
    /**
     * Key in legacyParameters whose value is parsed with Boolean.parseBoolean and defaults to
     * false. It decides whether alarm-condition switch channels get links and visibility, and
     * whether zone parameters are described.
     */
    private static final String BACKUP_CHANNEL_ENABLED = "BACKUP_CHANNEL_ENABLED";

    /**
     * Prefix whose length is cut from every device ID to build legacy addresses in
     * getDeviceLegacyAddress; only its length is used there, not its characters. It is set through
     * setAddressPrefix and is empty by default, so IDs pass through unchanged.
     */
    private static String addressPrefix = "";
    private static Properties legacyParameters = new Properties();
    /**
     * When true, ENUM parameters that use a StringEnumToInteger converter are exchanged as
     * ordinals on the legacy side and as enum strings towards HMIP. When false, both
     * convertParameterValue overloads return values unchanged.
     */
    private static boolean replaceEnumValueWithOrdinal = false;
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceUtil.class);

    /**
     * Holds at most one incomplete set-value command between setValue calls. checkRequiredValues
     * stores the command here while a parameter group still lacks members and clears it once a
     * group is complete. setValue merges it into the next command only if device ID and channel
     * index match, so a later call for another channel replaces it when that call is incomplete
     * too, and clears it when that call completes a group.
     */
    private static DeviceChannelValuesCommandDTO storedDeviceChannelValuesCommandDTO = null;

    /**
     * Synchronizes the device list in the backend with the HMIP device list.
     */
    public static void synchronizedBackendDevices(IBackendApi backendClient, String interfaceId,
            Map<String, List<String>> deviceAddresses, Vertx vertx) throws AccessPointNotFoundException {

        logger.trace("before listDevices");

        // A null result from the backend is treated as an empty list: nothing is deleted and every
        // included HMIP device and channel is added.
        DeviceDescription[] backendDeviceDescriptions = backendClient.listDevices(interfaceId);
        if (backendDeviceDescriptions != null) {
            logger.trace("after listDevices; count: " + backendDeviceDescriptions.length);
        } else {
            logger.trace("after listDevices; count: 0 (backendDeviceDescriptions==null)");
        }

        // add all devices and channels from HMIP device map
        IAccessPoint accessPoint = AccessPointUtil.getFirstMasterAccessPoint(vertx);
        // Only the first master access point is synchronized. If it has no device map, the method
        // does nothing, neither deleting nor adding.
        ConcurrentHashMap<String, HMIPDevice> deviceMap = accessPoint.getDeviceMap();
        if (deviceMap != null) {

            List<String> devicesToDelete = new ArrayList<>();
            List<DeviceDescription> devicesToAdd = new ArrayList<>();

            for (HMIPDevice device : deviceMap.values()) {

                // Devices that are not INCLUDED are left out, so any backend entry for them ends
                // up in devicesToDelete.
                if (device.getInclusionState() != InclusionState.INCLUDED) {
                    continue;
                }
                List<DeviceDescription> legacyDevices = getDeviceDescriptions(device);
                devicesToAdd.addAll(legacyDevices);
                List<String> legacyDeviceAddresses = legacyDevices.stream()
                        .map(legacyDevice -> legacyDevice.getAddress()).collect(Collectors.toList());
                // Fills the caller's map from HMIP device ID to the legacy device and channel
                // addresses just built, overwriting any earlier entry for that ID.
                deviceAddresses.put(device.getID(), legacyDeviceAddresses);
            }
            // compare hmip device list with backend device list and delete or add if needed
            if (backendDeviceDescriptions != null) {
                for (DeviceDescription deviceDescription : backendDeviceDescriptions) {

                    // Matching uses DeviceDescription.equals. A backend entry that equals a
                    // freshly built description is struck from devicesToAdd; any backend entry
                    // without an equal counterpart is scheduled for deletion by address, and the
                    // new description is added.
                    if (devicesToAdd.contains(deviceDescription)) {
                        devicesToAdd.remove(deviceDescription);
                    } else {
                        devicesToDelete.add(deviceDescription.getAddress());
                    }
                }
            }
            // Deletion is sent before addition. When a description changed, its address is first
            // removed and then added again with the new content.
            if (devicesToDelete.size() > 0) {
                logger.info(String.format("updateDevicesForClient %s -> %d device addresses will be deleted",
                        interfaceId, devicesToDelete.size()));
                String[] devicesToDeleteArray = new String[devicesToDelete.size()];
                logger.trace("before deleteDevices: " + devicesToDelete.size());
                backendClient.deleteDevices(interfaceId, devicesToDelete.toArray(devicesToDeleteArray));
                logger.trace("after deleteDevices");
            }
            if (devicesToAdd.size() > 0) {
                logger.info(String.format("updateDevicesForClient %s -> %d device addresses will be added",
                        interfaceId, devicesToAdd.size()));
                DeviceDescription[] devicesToAddArray = new DeviceDescription[devicesToAdd.size()];
                logger.trace("before newDevices: " + devicesToAdd.size());
                backendClient.newDevices(interfaceId, devicesToAdd.toArray(devicesToAddArray));
                logger.trace("after newDevices");
            }
        }

        logger.trace("Ended synchronizedBackendDevices");
    }

    /**
     * Returns a flattened legacy list for all INCLUDED devices of the first master access point:
     * for each device, its own description followed by one entry per channel, as built by
     * getDeviceDescriptions(IDevice).
     */
    public static List<DeviceDescription> listDevices(Vertx vertx) throws AccessPointNotFoundException {

        IAccessPoint accessPoint = AccessPointUtil.getFirstMasterAccessPoint(vertx);

        ConcurrentHashMap<String, HMIPDevice> deviceMap = accessPoint.getDeviceMap();

        List<DeviceDescription> devicesAndChannels = new ArrayList<DeviceDescription>();

        for (IDevice device : deviceMap.values()) {

            if (device.getInclusionState() != InclusionState.INCLUDED) {
                continue;
            }

            devicesAndChannels.addAll(getDeviceDescriptions(device));
        }
        return devicesAndChannels;
    }

    /**
     * Resolves an address such as 'ID:2' or 'ID' and returns the descriptions of the whole device,
     * not just the addressed channel. The channel index is only range-checked: an index at or past
     * the channel count throws DeviceNotFoundException, and getDevice and getDeviceID throw the
     * same for unknown IDs.
     */
    public static List<DeviceDescription> getDeviceDescriptions(String address, Vertx vertx)
            throws DeviceNotFoundException {

        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        IDevice device = getDevice(deviceID, vertx);
        if (device != null && device.getChannelList().size() > channelIndex) {

            return getDeviceDescriptions(device);
        }

        throw new DeviceNotFoundException();
    }

    /**
     * Same as the address variant but without the channel range check. The ID still goes through
     * getDeviceID, so a unique ID suffix is accepted.
     */
    public static List<DeviceDescription> getDeviceDescriptionsByID(String deviceID, Vertx vertx)
            throws DeviceNotFoundException {

        IDevice device = getDevice(deviceID, vertx);
        if (device == null) {
            throw new DeviceNotFoundException();
        }

        return getDeviceDescriptions(device);

    }

    /**
     * Builds the legacy description list for one device. Index 0 is the device itself, followed by
     * one entry per channel in index order, so a device with three channels yields four entries,
     * and the three channel addresses are also stored as the device's children. Channel paramsets,
     * visibility flags and link direction come from the channel type description and are adjusted
     * by device type and the backup channel setting.
     */
    public static List<DeviceDescription> getDeviceDescriptions(IDevice device) {

        List<DeviceDescription> deviceAndChannels = new ArrayList<DeviceDescription>();

        // The first element is always the device itself
        DeviceDescription deviceDescription = new DeviceDescription();

        // The service property 'Legacy.SwitchTypeAndSubtype' (default false) swaps which of the
        // two names becomes TYPE and which becomes SUBTYPE. Channels later copy the chosen TYPE as
        // their parent type.
        if (ServiceProperties.getBool("Legacy.SwitchTypeAndSubtype", false)) {

            deviceDescription.setType(device.getDeviceType().getLabel());
            deviceDescription.setSubtype(device.getDeviceDescription().getType());

        } else {

            deviceDescription.setType(device.getDeviceDescription().getType());
            deviceDescription.setSubtype(device.getDeviceType().getLabel());

        }

        // The legacy address is the device ID with the prefix length removed. The radio address is
        // the device address read as bytes and packed into an int; if that conversion throws
        // InvalidParameterLengthException, the failure is only logged and the radio address stays
        // unset.
        deviceDescription.setAddress(getDeviceLegacyAddress(device.getID()));
        try {
            byte[] addressBytes = ByteArrayUtils.getBytes(device.getAddress());
            deviceDescription.setRadioAddress(ByteArrayUtils.readInt(addressBytes, 0, addressBytes.length));
        } catch (InvalidParameterLengthException e) {
            logger.trace("The rf-address has an invalid length", e);
        }
        deviceDescription.setParent("");
        deviceDescription.setParentType("");
        deviceDescription.setAesActive(1);
        List<String> paramsets = new ArrayList<String>();
        paramsets.add("MASTER");
        // Devices always offer MASTER, and offer SERVICE only when the device description carries
        // a service description. The list is turned into an array before it is reused for the
        // channels below.
        if (device.getDeviceDescription().getServiceDescription() != null) {
            paramsets.add("SERVICE");
        }
        deviceDescription.setParamSets(paramsets.toArray(new String[paramsets.size()]));

        int version = device.getFirmwareVersion();
        // Firmware versions are packed with one byte per part. For 66051 (0x010203): 66051 / 65536
        // = 1, (0x0203) / 256 = 2 and 0x03 = 3, giving '1.2.3'.
        deviceDescription.setFirmwareVersion(String.format("%d.%d.%d", version / 65536, (version & 0xFFFF) / 256, version & 0xFF));
        version = device.getAvailableFirmwareVersion();
        deviceDescription
                .setAvailableFirmwareVersion(String.format("%d.%d.%d", version / 65536, (version & 0xFFFF) / 256, version & 0xFF));
        deviceDescription.setVersion(device.getDeviceDescription().getVersion());
        deviceDescription.setFirmwareUpdateState(translateFirmwareUpdateState(device.getUpdateState()));
        deviceDescription.setFlags(0x01);
        deviceDescription.setRxMode(device.getListenerMode().getValue());
        deviceAndChannels.add(deviceDescription);
        ArrayList<IChannel> channels = device.getChannelList();
        // Filled inside the loop with each channel's address and attached to the device entry
        // after the loop; the device entry already in deviceAndChannels is the same object, so it
        // sees the final array.
        String[] children = new String[channels.size()];
        for (int i = 0; i < channels.size(); i++) {
            IChannel channel = channels.get(i);
            DeviceDescription channelDescription = new DeviceDescription();
            String channelType = getChannelType(channel);
            channelDescription.setType(channelType);
            String channelAddress = getChannelAddress(device.getID(), i);
            channelDescription.setAddress(channelAddress);
            children[i] = channelAddress;
            channelDescription.setParent(getDeviceLegacyAddress(device.getID()));
            // Uses the TYPE chosen above, so the type/subtype switch also changes what channels
            // report as their parent type.
            channelDescription.setParentType(deviceDescription.getType());
            channelDescription.setIndex(i);
            channelDescription.setAesActive(1);
            channelDescription.setChildren(new String[] {});
            channelDescription.setTeamChannels(new String[] {});
            // Reuses the list the device entry was built from. Clearing it does not affect the
            // device, because toArray already copied its elements into the device's array.
            paramsets.clear();
            if (channel.getChannelDescription().getChannelTypeDescription()
                                                   .getConfigurationDescription() != null) {
                paramsets.add("MASTER");
            }
            if (channel.getChannelDescription().getChannelTypeDescription().getStateDescription() != null) {
                paramsets.add("VALUES");
            }
            // LINK is offered only for channels that have a link role. Alarm-condition switch
            // channels get it only when the backup channel setting is on. A channel of a device
            // whose description ID is 'ASIR_V1' never gets it, because that check runs last and
            // overrides the earlier result.
            if (channel.getChannelDescription().getChannelTypeDescription().getLinkRole() != LinkRole.NONE) {
                boolean addLink = true;
                if ((channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.ALARM_COND_SWITCH_RECEIVER)
                    ||
                    (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.ALARM_COND_SWITCH_TRANSMITTER)) {
                    addLink = isBackupChannelEnabled();
                }
                if ("ASIR_V1".equals(device.getDeviceType().getDeviceDescription().getId())) {
                    addLink = false;
                }
                if (addLink) {
                    paramsets.add("LINK");
                }
            }
            // Every channel of a device with a service description also lists SERVICE, although
            // getParamsetDescription describes service parameters for the device as a whole.
            if (device.getDeviceDescription().getServiceDescription() != null) {
                paramsets.add("SERVICE");
            }
            channelDescription.setParamSets(paramsets.toArray(new String[paramsets.size()]));

            channelDescription.setVersion(device.getDeviceDescription().getVersion());
            // Some channels are reported without the visible flag, depending on device type and firmware version
            if ((
                (device.getDeviceType().getId() == 263) || (device.getDeviceType().getId() == 262)) &&
                (device.getFirmwareVersion() < 131071) &&
                (
                    (i == 4) || (i == 5) || (i == 7))) {
                // Flags 0x00 drop the visible bit that 0x01 sets in the other branches. Each
                // branch hides fixed channel indexes for certain device type IDs, some only below
                // a firmware version, and the first matching branch wins.
                channelDescription.setFlags(0x00);

            } else if ((device.getFirmwareVersion() < 67072) &&
                       (((device.getDeviceType().getId() == 277) ||
                         (device.getDeviceType().getId() == 279)) &&
                        (i == 8))) {
                channelDescription.setFlags(0x00);

            } else if ((device.getFirmwareVersion() < 67072) &&
                       (((device.getDeviceType().getId() == 278) ||
                         (device.getDeviceType().getId() == 280)) &&
                        (i == 12))) {
                channelDescription.setFlags(0x00);

            } else if ("ASIR_V1".equals(device.getDeviceType().getDeviceDescription().getId()) &&
                       (i == 1)) {
                channelDescription.setFlags(0x00);

            } else if (((device.getDeviceType().getId() == 305) ||
                        (device.getDeviceType().getId() == 306)) &&
                       ((i == 9) ||
                        (i == 11) ||
                        (i == 12))) {
                channelDescription.setFlags(0x00);

            } else {
                // Any channel not hidden above is visible, except that alarm-condition switch
                // channels follow the backup channel setting, in line with how their LINK paramset
                // and link roles are gated.
                if ((channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.ALARM_COND_SWITCH_RECEIVER) ||
                    (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.ALARM_COND_SWITCH_TRANSMITTER)) {
                    if (isBackupChannelEnabled()) {
                        channelDescription.setFlags(0x01);
                    } else {
                        channelDescription.setFlags(0x00);

                    }
                } else {
                    channelDescription.setFlags(0x01);
                }
            }

            // Direction is 0 for no link role, 1 for a sender and 2 for a receiver. The roles
            // string lists the channel's link type names separated by single spaces; for example,
            // types A and B give 'A B'. The switch sets nothing for any other LinkRole value.
            switch (channel.getChannelDescription().getChannelTypeDescription().getLinkRole()) {
                case NONE:
                    channelDescription.setDirection(0);
                    channelDescription.setLinkSourceRoles("");
                    channelDescription.setLinkTargetRoles("");
                    break;
                case SENDER:
                    // Senders on 'ASIR_V1' devices, and alarm-condition switch channels while the
                    // backup channel setting is off, are presented as unlinked, consistent with
                    // LINK being withheld from their paramsets.
                    if (("ASIR_V1".equals(device.getDeviceType().getDeviceDescription().getId())) ||
                        (
                            ((channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.ALARM_COND_SWITCH_RECEIVER) ||
                             (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.ALARM_COND_SWITCH_TRANSMITTER))
                            &&
                            !isBackupChannelEnabled()
                        )) {
                        channelDescription.setDirection(0);
                        channelDescription.setLinkSourceRoles("");
                        channelDescription.setLinkTargetRoles("");
                    } else {
                        channelDescription.setDirection(1);
                        String linkSourceRoles = "";
                        for (LinkType linkType : channel.getChannelDescription().getChannelTypeDescription().getLinkTypes()) {
                            if (linkSourceRoles.length() != 0) {
                                linkSourceRoles += " ";
                            }
                            linkSourceRoles += linkType.name();
                        }
                        channelDescription.setLinkSourceRoles(linkSourceRoles);
                        channelDescription.setLinkTargetRoles("");
                    }
                    break;
                case RECEIVER:
                    // Receivers follow the same suppression rule as senders; otherwise their link
                    // types become target roles instead of source roles.
                    if (("ASIR_V1".equals(device.getDeviceType().getDeviceDescription().getId())) ||
                        (
                            ((channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.ALARM_COND_SWITCH_RECEIVER) ||
                             (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.ALARM_COND_SWITCH_TRANSMITTER))
                            &&
                            !isBackupChannelEnabled()
                        )) {
                        channelDescription.setDirection(0);
                        channelDescription.setLinkSourceRoles("");
                        channelDescription.setLinkTargetRoles("");
                    } else {
                        channelDescription.setDirection(2);
                        String linkTargetRoles = "";
                        for (LinkType linkType : channel.getChannelDescription().getChannelTypeDescription().getLinkTypes()) {
                            if (linkTargetRoles.length() != 0) {
                                linkTargetRoles += " ";
                            }
                            linkTargetRoles += linkType.name();
                        }
                        channelDescription.setLinkSourceRoles("");
                        channelDescription.setLinkTargetRoles(linkTargetRoles);
                    }
                    break;
            }

            deviceAndChannels.add(channelDescription);
        }

        deviceDescription.setChildren(children);
        deviceDescription.setTeamChannels(new String[] {});

        return deviceAndChannels;
    }

    // Conversion: HMIP->BidCos
    private static String translateFirmwareUpdateState(HMIPDeviceFirmwareUpdateState updateState) {
        // Passes the HMIP update state through as its toString text; a null state throws
        // NullPointerException here.
        return updateState.toString();
    }

    /**
     * Builds the parameter description struct for one paramset of a device or channel. SERVICE
     * ignores the channel part and describes the device's service parameters. A device-level
     * address knows only MASTER, which is answered with an empty struct; channels support MASTER,
     * LINK and VALUES. A paramset whose description is missing yields an empty struct, an unknown
     * name throws the unknown-paramset RPC exception, and an unknown device or out-of-range
     * channel throws DeviceNotFoundException.
     */
    public static RpcStruct getParamsetDescription(String address, String parameterSetType, Vertx vertx)
            throws DeviceNotFoundException {

        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        IDevice device = getDevice(deviceID, vertx);
        if (device != null && device.getChannelList().size() > channelIndex) {

            if (parameterSetType.equals("SERVICE")) {

                // Handle Service
                ConfigurationDescription serviceDescription = device.getDeviceDescription().getServiceDescription();
                if (serviceDescription != null) {

                    ParamsetDescription paramsetDescription = new ParamsetDescription(new RpcStruct());

                    for (AbstractParameter parameter : serviceDescription.getParameters()) {
                        addDescriptionOfParameter(paramsetDescription, parameter, device.getDeviceType().getLabel());
                    }

                    return paramsetDescription;
                } else {

                    return new RpcStruct();
                }

            } else {

                // Handle Device
                if (channelIndex == DEVICE_CHANNEL_INDEX) {

                    if (parameterSetType.equals("MASTER")) {
                        return new RpcStruct();
                    }

                    throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
                } else {

                    IChannel channel = device.getChannel(channelIndex);
                    // Get Result from configuration or link description, depending if MASTER or a Peer is requested
                    if (parameterSetType.equals("MASTER") || parameterSetType.equals("LINK")) {

                        ConfigurationDescription configurationDescription = null;
                        if (parameterSetType.equals("LINK")) {

                            // LINK describes link parameters for the channel in general; no peer
                            // address is involved, unlike getParameterSet and putParameterSet,
                            // where the paramset type is itself the peer address.
                            configurationDescription = channel.getChannelDescription().getChannelTypeDescription().getLinkConfigurationDescription();
                        } else {

                            configurationDescription = channel.getChannelDescription().getChannelTypeDescription().getConfigurationDescription();
                        }
                        if (configurationDescription != null) {

                            ParamsetDescription paramsetDescription = new ParamsetDescription(new RpcStruct());

                            for (AbstractParameter parameter : configurationDescription.getParameters()) {
                                addDescriptionOfParameter(paramsetDescription,
                                        parameter,
                                        channel.getChannelDescription().getChannelTypeDescription().getChannelType().name());
                            }

                            return paramsetDescription;
                        } else {

                            return new RpcStruct();
                        }

                    } else if (parameterSetType.equals("VALUES")) {

                        StateDescription stateDescription = channel.getChannelDescription().getChannelTypeDescription().getStateDescription();
                        if (stateDescription != null) {

                            ParamsetDescription paramsetDescription = new ParamsetDescription(new RpcStruct());

                            for (AbstractParameter parameter : stateDescription.getParameters()) {
                                addDescriptionOfParameter(paramsetDescription,
                                        parameter,
                                        channel.getChannelDescription().getChannelTypeDescription().getChannelType().name());
                            }

                            // Channel 0 VALUES additionally gets UPDATE_PENDING and INSTALL_TEST.
                            // getValue answers UPDATE_PENDING from the firmware update state
                            // rather than from stored channel values.
                            if (parameterSetType.equals("VALUES") && (channelIndex == 0)) {
                                addSpecialParameter(paramsetDescription);
                            }

                            return paramsetDescription;
                        } else {

                            return new RpcStruct();
                        }

                    }
                    // Unknown parameter set
                    else {

                        logger.debug(String.format("Unknown parameterset %s for device %s (%s)", parameterSetType, address, deviceID));
                        throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
                    }
                }
            }
        }

        throw new DeviceNotFoundException();
    }

    /**
     * Adds two boolean parameters to a channel-0 VALUES description. UPDATE_PENDING is readable
     * and event-capable with flags 0x01|0x08, the same combination addDescriptionOfParameter gives
     * to CONFIG_PENDING, LOW_BAT and similar status parameters. INSTALL_TEST is readable and
     * writable with flags 0x02. Both default to false within the range false..true.
     */
    public static void addSpecialParameter(ParamsetDescription paramsetDescription) {

        ParameterDescription updatePendingParameterDescription = new ParameterDescription(new RpcStruct());
        updatePendingParameterDescription.setIdentifier("UPDATE_PENDING");
        updatePendingParameterDescription.setDataType(getDataType(LogicalType.BOOLEAN));
        updatePendingParameterDescription.setOperations(IOOperations.READ | IOOperations.EVENT);
        updatePendingParameterDescription.setFlags(0x01 | 0x08);
        updatePendingParameterDescription.setDefaultValue(false);
        updatePendingParameterDescription.setMinimumValue(false);
        updatePendingParameterDescription.setMaximumValue(true);
        paramsetDescription.setParameterDescription(updatePendingParameterDescription.getIdentifier(),
                updatePendingParameterDescription);

        ParameterDescription installTestParameterDescription = new ParameterDescription(new RpcStruct());
        installTestParameterDescription.setIdentifier("INSTALL_TEST");
        installTestParameterDescription.setDataType(getDataType(LogicalType.BOOLEAN));
        installTestParameterDescription.setOperations(IOOperations.READ | IOOperations.WRITE);
        installTestParameterDescription.setFlags(0x02);
        installTestParameterDescription.setDefaultValue(false);
        installTestParameterDescription.setMinimumValue(false);
        installTestParameterDescription.setMaximumValue(true);
        paramsetDescription.setParameterDescription(installTestParameterDescription.getIdentifier(),
                installTestParameterDescription);
    }

    /**
     * Builds a lowercase paramset ID from legacy overrides or the device type label. For label
     * 'LBL', channel 3 and type MASTER with no overrides, the result is 'lbl_3_master'; at device
     * level it is 'lbl_master'. An entry 'LBL_3=Foo' replaces both label and index, giving
     * 'foo_master'. An entry 'LBL=Alt' replaces only the label, giving 'alt_3_master'.
     */
    public static String getParamsetID(String address, String parameterSetType, Vertx vertx) throws DeviceNotFoundException {

        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        IDevice device = getDevice(deviceID, vertx);
        if (device != null && device.getChannelList().size() > channelIndex) {

            // Should be unique
            StringBuilder sb = new StringBuilder();

            String label = device.getDeviceType().getLabel();

            // At device level the key looked up is '<label>_-1', because the index -1 is formatted
            // as is.
            if (legacyParameters.containsKey(String.format("%s_%d", label, channelIndex))) {

                sb.append(legacyParameters.getProperty(String.format("%s_%d", label, channelIndex)));
            } else {
                // If there is an entry in legacy properties we use it otherwise we use the label
                if (legacyParameters.containsKey(label)) {

                    label = legacyParameters.getProperty(label);
                }

                sb.append(label);

                // If it is not the device itself we have to put the channel index in the ID

                if (channelIndex != DEVICE_CHANNEL_INDEX) {

                    sb.append("_");
                    sb.append(channelIndex);
                }
            }
            sb.append("_");
            sb.append(parameterSetType);

            // Lowercasing applies to the whole ID, including override text and the paramset type.
            return sb.toString().toLowerCase();
        }

        throw new DeviceNotFoundException();
    }

    /**
     * Requests paramset values asynchronously; the answer arrives later as a notification carrying
     * requestID. SERVICE and ROUTING_TABLE are asked per device, and a device-level address gets
     * an immediate empty RESPONSE_CONFIG_DATA notification. For a channel, VALUES and MASTER
     * become value or config get commands, and any other paramset type is read as a peer address
     * 'ID:index' whose link must exist on this channel. An invalid peer throws the
     * unknown-paramset exception, and an out-of-range channel throws DeviceNotFoundException.
     */
    public static void getParameterSet(String address,
            String parameterSetType,
            int requestID,
            Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {

        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        IDevice device = getDevice(deviceID, vertx);

        if (parameterSetType.equals("SERVICE")) {

            // Handle Service
            DeviceCommandDTO deviceCommandDTO = new DeviceCommandDTO(device.getAccessPoint().getID(),
                    deviceID,
                    "legacy",
                    requestID,
                    BackendCommandType.DEVICE_SERVICE_ASK);
            // Vert.x send delivers each command to a single consumer of backend.command.hmip; the
            // access point ID is taken from the device's own access point.
            vertx.eventBus().send("backend.command.hmip", deviceCommandDTO.toJson());
        } else if (parameterSetType.equals("ROUTING_TABLE")) {

            DeviceCommandDTO deviceCommandDTO = new DeviceCommandDTO(device.getAccessPoint().getID(),
                    deviceID,
                    "legacy",
                    requestID,
                    BackendCommandType.ROUTING_TABLE_ASK);
            vertx.eventBus().send("backend.command.hmip", deviceCommandDTO.toJson());
        } else {
            // Handle Device
            if (channelIndex == DEVICE_CHANNEL_INDEX) {

                DeviceChannelValuesNotificationDTO notificationDTO = new DeviceChannelValuesNotificationDTO(device.getAccessPoint()
                        .getID(),
                        deviceID,
                        channelIndex,
                        "legacy",
                        requestID,
                        BackendNotificationType.RESPONSE_CONFIG_DATA,
                        new HashMap<>());
                // Device-level configuration is empty, so the response is published at once with
                // an empty value map instead of asking the backend. Vert.x publish reaches every
                // subscriber of backend.notification.hmip.
                vertx.eventBus().publish("backend.notification.hmip", notificationDTO.toJson());
            } else {

                if (device != null && device.getChannelList().size() > channelIndex) {

                    if (parameterSetType.equals("VALUES")) {

                        DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(device.getAccessPoint().getID(),
                                deviceID,
                                channelIndex,
                                "legacy",
                                requestID,
                                BackendCommandType.DEVICE_VALUE_GET);
                        vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
                    } else if (parameterSetType.equals("MASTER")) {

                        DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(device.getAccessPoint().getID(),
                                deviceID,
                                channelIndex,
                                "legacy",
                                requestID,
                                BackendCommandType.DEVICE_CONFIG_GET);
                        vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
                    } else {

                        // Check if we have a correct Linkpartner
                        boolean validLinkPartner = false;

                        // The paramset type is parsed as an address. getDeviceID throws
                        // DeviceNotFoundException for an unknown peer, and a peer without ':' gets
                        // index -1.
                        String linkPartnerDeviceID = getDeviceID(parameterSetType, vertx);
                        int linkPartnerChannelIndex = getChannelIndex(parameterSetType);

                        if (device != null && device.getChannelList().size() > channelIndex) {

                            IChannel channel = device.getChannel(channelIndex);
                            // A link is valid only if this channel lists a partner with exactly
                            // the resolved device ID and channel index.
                            for (LinkPartner linkPartner : channel.getLinkPartners()) {
                                if (linkPartner.getLinkPartnerID().equals(linkPartnerDeviceID) &&
                                        linkPartner.getChannelIndex() == linkPartnerChannelIndex) {
                                    validLinkPartner = true;
                                    break;
                                }
                            }
                        }

                        if (validLinkPartner) {

                            LinkCommandDTO commandDTO = new LinkCommandDTO(device.getAccessPoint().getID(),
                                    deviceID,
                                    channelIndex,
                                    "legacy",
                                    requestID,
                                    BackendCommandType.LINK_CONFIG_GET,
                                    linkPartnerDeviceID,
                                    linkPartnerChannelIndex);
                            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
                        } else {

                            throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
                        }
                    }
                } else {

                    throw new DeviceNotFoundException();
                }
            }
        }
    }

    /**
     * Wraps raw paramset values as UndefinedValue entries, driven by the channel's description.
     * Each described parameter appears once; when values has no entry for it, it is marked
     * undefined and carries its default. Keys of values with no matching description are dropped.
     * MASTER and link values pass unchanged, while VALUES entries go through enum ordinal
     * conversion. A device-level address throws the unknown-paramset exception.
     */
    public static RpcStruct getUndefinedValueParamset(String address,
            String paramSetType,
            RpcStruct values,
            Vertx vertx) throws DeviceNotFoundException {

        String deviceID = getDeviceID(address, vertx);

        int channelIndex = getChannelIndex(address);

        if (channelIndex == DEVICE_CHANNEL_INDEX) {

            throw NotificationUtil.getUnknownParamsetRpcRemoteException(paramSetType);
        }

        IDevice device = getDevice(deviceID, vertx);

        if (device != null && device.getChannelList().size() > channelIndex) {

            RpcStruct response = new RpcStruct();

            IChannel channel = device.getChannel(channelIndex);

            if (paramSetType.equals("MASTER")) {

                ConfigurationDescription configurationDescription = channel.getChannelDescription()
                        .getChannelTypeDescription()
                        .getConfigurationDescription();

                if (configurationDescription != null) {

                    for (ConfigurationParameter configurationParameter : configurationDescription.getParameters()) {

                        UndefinedValue undefinedValue = new UndefinedValue();

                        Object value = values.get(configurationParameter.getName());
                        if (value == null) {

                            undefinedValue.setUndefined(true);

                            undefinedValue.setValue(configurationParameter.getDefaultValue());
                        } else {

                            undefinedValue.setUndefined(false);

                            undefinedValue.setValue(value);
                        }

                        response.put(configurationParameter.getName(), undefinedValue);
                    }
                }
            } else if (paramSetType.equals("VALUES")) {

                StateDescription stateDescription = channel.getChannelDescription()
                        .getChannelTypeDescription()
                        .getStateDescription();
                if (stateDescription != null) {

                    for (AbstractParameter parameter : stateDescription.getParameters()) {

                        addConvertedValueAsUndefinedValueToResponse(values, response, parameter);
                    }
                }
            } else {

                ConfigurationDescription configurationDescription = channel.getChannelDescription()
                        .getChannelTypeDescription()
                        .getLinkConfigurationDescription();

                if (configurationDescription != null) {

                    for (AbstractParameter parameter : configurationDescription.getParameters()) {

                        addValueAsUndefinedValueToResponse(values, response, parameter);
                    }
                }
            }

            return response;
        }

        throw new DeviceNotFoundException();
    }

    /**
     * Converts every value of a paramset for output (enum strings to ordinals when that mode is
     * on) into a new struct. A device-level address returns the given struct itself, unconverted.
     */
    public static RpcStruct convertValues(String address,
            String paramSetType,
            RpcStruct values,
            Vertx vertx) throws DeviceNotFoundException {

        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);
        if (channelIndex == DEVICE_CHANNEL_INDEX) {

            return values;
        }

        IDevice device = getDevice(deviceID, vertx);

        if (device != null && device.getChannelList().size() > channelIndex) {

            RpcStruct response = new RpcStruct();

            for (String valueKey : values.keySet()) {

                Object value = values.get(valueKey);

                // Keys without a matching parameter are copied unchanged by convertParameterValue.
                response.put(valueKey, convertParameterValue(device, channelIndex, valueKey, value, true, paramSetType));
            }

            return response;
        }

        throw new DeviceNotFoundException();
    }

    /**
     * Writes a paramset of a channel by sending a command; nothing is returned, and the result
     * arrives later under requestID. Each value is converted for input, and one disabled parameter
     * rejects the whole set before anything is sent. VALUES may go to the blind level correction
     * queue or use the smoke detector group address, MASTER sends a config set, and any other type
     * is a peer address whose link must exist. Device-level addresses are rejected.
     */
    public static void putParameterSet(String address,
            String parameterSetType,
            RpcStruct parameterSet,
            int requestID,
            Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {

        String deviantAddress = null;
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        if (channelIndex == DEVICE_CHANNEL_INDEX) {

            throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
        }

        // Take care about special Devicenames (smoke detector)
        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.devices");
        // 'ALL_SMOKE_DETECTORS' addresses a group. The command carries a deviant address, and the
        // device ID becomes that of the first device met while iterating the shared map whose
        // description type is 'SD'. With no such device, the ID stays the token, getDevice finds
        // no entry and DeviceNotFoundException follows.
        if ("ALL_SMOKE_DETECTORS".equalsIgnoreCase(deviceID)) {
            deviantAddress = "F00005";
            for (IDevice device : deviceMap.values()) {

                if (device.getDeviceType().getDeviceDescription().getType().equals("SD")) {
                    deviceID = device.getID();
                    break;
                }
            }
        }

        IDevice device = getDevice(deviceID, vertx);

        if (device != null && device.getChannelList().size() > channelIndex) {

            HashMap<String, Object> values = new HashMap<>();

            // Check if the parameters are disabled (invisible for the communication interface)
            for (String valueKey : parameterSet.keySet()) {

                // Values are converted before the disabled check, and the converted map is only
                // used after the loop, so a disabled key anywhere aborts the call with no command
                // sent.
                values.put(valueKey,
                        convertParameterValue(device, channelIndex, valueKey, parameterSet.get(valueKey), false, parameterSetType));

                // Disabled entries are keyed by channel type name and parameter, in the form
                // 'TYPE.PARAM.Disabled=true'.
                String disabled = legacyParameters.getProperty(
                        String.format("%s.%s.Disabled",
                                device.getChannel(channelIndex)
                                        .getChannelDescription()
                                        .getChannelTypeDescription()
                                        .getChannelType()
                                        .name(),
                                valueKey));
                if (disabled != null && Boolean.parseBoolean(disabled)) {

                    throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
                }
            }

            if (parameterSetType.equals("VALUES")) {

                // Writes of LEVEL or LEVEL_2 to blind virtual receiver channels go to the
                // correction queue instead of the backend, with or without a deviant address.
                if (checkBlindLevel(device, channelIndex, values)) {
                    setBlindLevel(vertx, device.getAccessPoint().getID(), device, channelIndex, requestID, values, deviantAddress);
                } else {
                    if (deviantAddress == null) {
                        DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(device.getAccessPoint().getID(),
                                deviceID,
                                channelIndex,
                                "legacy",
                                requestID,
                                BackendCommandType.DEVICE_VALUE_SET,
                                values);
                        vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
                    } else {
                        DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO(
                                device.getAccessPoint().getID(),
                                deviceID,
                                channelIndex,
                                "legacy",
                                requestID,
                                BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS,
                                values,
                                deviantAddress);
                        vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
                    }
                }
            } else if (parameterSetType.equals("MASTER")) {

                // MASTER writes always target the resolved device itself; the deviant address set
                // for the smoke detector group is not used here.
                DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(device.getAccessPoint().getID(),
                        deviceID,
                        channelIndex,
                        "legacy",
                        requestID,
                        BackendCommandType.DEVICE_CONFIG_SET,
                        values);
                vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
            } else {

                boolean validLinkPartner = false;

                // Uses the same peer validation as getParameterSet; the converted values travel
                // with the link config set command.
                String linkPartnerDeviceID = getDeviceID(parameterSetType, vertx);
                int linkPartnerChannelIndex = getChannelIndex(parameterSetType);

                if (device != null && device.getChannelList().size() > channelIndex) {

                    IChannel channel = device.getChannel(channelIndex);
                    for (LinkPartner linkPartner : channel.getLinkPartners()) {

                        if (linkPartner.getLinkPartnerID().equals(linkPartnerDeviceID) &&
                                linkPartner.getChannelIndex() == linkPartnerChannelIndex) {
                            validLinkPartner = true;
                            break;
                        }
                    }
                }

                if (validLinkPartner) {

                    LinkValuesCommandDTO commandDTO = new LinkValuesCommandDTO(device.getAccessPoint().getID(),
                            deviceID,
                            channelIndex,
                            "legacy",
                            requestID,
                            BackendCommandType.LINK_CONFIG_SET,
                            linkPartnerDeviceID,
                            linkPartnerChannelIndex,
                            values);

                    vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
                } else {

                    throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
                }
            }

            return;
        }

        throw new DeviceNotFoundException();
    }

    /**
     * Asks the backend to refresh a channel's values and returns the channel index, so the caller
     * can match the later answer. The command carries only device and channel; valueKey is used
     * just for the error raised on device-level addresses.
     */
    public static int askValue(String address, String valueKey, int requestID, Vertx vertx)
            throws DeviceNotFoundException, AccessPointNotFoundException {

        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        IDevice device = getDevice(deviceID, vertx);

        if (device != null && device.getChannelList().size() > channelIndex) {

            if (channelIndex == DEVICE_CHANNEL_INDEX) {

                throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
            }

            DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(device.getAccessPoint().getID(),
                    deviceID,
                    channelIndex,
                    "legacy",
                    requestID,
                    BackendCommandType.DEVICE_VALUE_ASK);

            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());

            return channelIndex;
        }

        throw new DeviceNotFoundException();
    }

    /**
     * Reads a value from the shared device state without contacting the backend. Mode 1 wraps the
     * result in an UndefinedValue with an undefined flag and a timestamp. Any other mode returns
     * the bare value and throws when the channel has no value for the key. Disabled parameters and
     * device-level addresses throw the unknown-parameter exception.
     */
    public static Object getValue(String address, String valueKey, int mode, Vertx vertx) throws DeviceNotFoundException {

        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        IDevice device = getDevice(deviceID, vertx);

        if (device != null && device.getChannelList().size() > channelIndex) {

            if (channelIndex == DEVICE_CHANNEL_INDEX) {

                throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
            }

            // Check if the parameters are disabled (invisible for the communication interface)
            String disabled = legacyParameters.getProperty(String.format("%s.%s.Disabled",
                    device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType().name(),
                    valueKey));
            if (disabled != null && Boolean.parseBoolean(disabled)) {

                throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
            }

            if ("CONFIG_PENDING".equals(valueKey)) {

                // CONFIG_PENDING is answered on any channel from whether the device has a
                // configuration transmission pending, stamped with the time of the last cyclic
                // info telegram.
                Boolean cfgPendingValue = new Boolean(device.isAnyConfigurationTransmissionPending());

                if (mode == 1) {
                    UndefinedValue response = new UndefinedValue();
                    response.setUndefined(false);
                    response.setValue(cfgPendingValue);
                    response.setTime(device.getLastCyclicInfoTelegramTimestamp());

                    return response;
                }

                return cfgPendingValue;

            } else if ("UPDATE_PENDING".equals(valueKey)) {

                // UPDATE_PENDING is true while the update state is DO_UPDATE_PENDING,
                // PERFORMING_UPDATE or READY_FOR_UPDATE, and false in every other state. Like
                // CONFIG_PENDING, it is served on any channel, not only on channel 0, where
                // addSpecialParameter describes it.
                Boolean updatePendingValue =
                        HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING.equals(device.getUpdateState()) ||
                                HMIPDeviceFirmwareUpdateState.PERFORMING_UPDATE.equals(device.getUpdateState()) ||
                                HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE.equals(device.getUpdateState());

                if (mode == 1) {
                    UndefinedValue response = new UndefinedValue();
                    response.setUndefined(false);
                    response.setValue(updatePendingValue);
                    response.setTime(device.getLastCyclicInfoTelegramTimestamp());

                    return response;
                }

                return updatePendingValue;
            }

            IChannel channel = device.getChannel(channelIndex);

            IParameterValue value = channel.getParameterValue(valueKey);

            if (mode == 1) {

                AbstractParameter abstractParameter = channel.getStateParameter(valueKey);

                UndefinedValue response = new UndefinedValue();
                // With no stored value, the state parameter's default is reported as undefined and
                // no time is set; only a key unknown to the channel's state description throws.
                if (value == null) {

                    response.setUndefined(true);

                    if (abstractParameter != null) {

                        response.setValue(convertParameterValue(device,
                                channelIndex,
                                valueKey,
                                abstractParameter.getDefaultValue(),
                                true, "VALUES"));
                    } else {

                        throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, abstractParameter == null);
                    }
                } else {

                    response.setUndefined(false);
                    response.setValue(convertParameterValue(device, channelIndex, valueKey, value.getValue(), true, "VALUES"));
                    response.setTime(value.getTimestamp());
                }

                return response;
            } else if (value != null) {
                // Stored values are converted for output, so ENUM values become ordinals when that
                // mode is on.
                return convertParameterValue(device, channelIndex, valueKey, value.getValue(), true, "VALUES");
            } else {

                AbstractParameter abstractParameter = channel.getStateParameter(valueKey);
                throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, abstractParameter == null);
            }
        }

        throw new DeviceNotFoundException();
    }

    /**
     * Writes one channel value, returning true when a command was sent and false when it was only
     * buffered. A normal write is merged with the buffered command for the same device and
     * channel, and checkRequiredValues then decides whether the parameter group is complete. An
     * incomplete group waits in storedDeviceChannelValuesCommandDTO until a later call completes
     * it. Writes to the smoke detector group skip both buffering and the completeness check.
     */
    public static boolean setValue(String address, String valueKey, Object value, int requestID, Vertx vertx)
            throws AccessPointNotFoundException, DeviceNotFoundException {

        String deviantAddress = null;

        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        // Take care about special Devicenames (smoke detector)
        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.devices");
        // Applies the same smoke detector group substitution as putParameterSet.
        if ("ALL_SMOKE_DETECTORS".equalsIgnoreCase(deviceID)) {
            deviantAddress = "F00005";
            for (IDevice device : deviceMap.values()) {

                if (device.getDeviceType().getDeviceDescription().getType().equals("SD")) {
                    deviceID = device.getID();
                    break;
                }
            }
        }

        IDevice device = getDevice(deviceID, vertx);

        if (device != null && device.getChannelList().size() > channelIndex) {

            if (channelIndex == DEVICE_CHANNEL_INDEX) {

                throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
            }

            // The value is converted for input, so with ordinal mode on, an ENUM number such as 1
            // becomes the enum string at that index.
            Object newValue = convertParameterValue(device, channelIndex, valueKey, value, false, "VALUES");

            // Check if the parameter is disabled (invisible for the communication interface)
            String disabled = legacyParameters.getProperty(String.format("%s.%s.Disabled",
                    device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType().name(),
                    valueKey));
            if (disabled != null && Boolean.parseBoolean(disabled)) {

                throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
            }

            if (deviantAddress == null) {

                DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(device.getAccessPoint().getID(),
                        deviceID,
                        channelIndex,
                        "legacy",
                        requestID,
                        BackendCommandType.DEVICE_VALUE_SET,
                        new HashMap<>());
                // Buffered values are copied in first and the new value is put last, so a repeated
                // key takes the new value. Buffered values for a different device or channel are
                // not merged; they stay buffered until checkRequiredValues replaces or clears
                // them.
                if ((storedDeviceChannelValuesCommandDTO != null) && (storedDeviceChannelValuesCommandDTO.getChannelIndex() == channelIndex)
                        && storedDeviceChannelValuesCommandDTO.getDeviceId().equals(deviceID)) {
                    for (String key : storedDeviceChannelValuesCommandDTO.getDeviceParameterKeys()) {
                        commandDTO.putDeviceParameter(key, storedDeviceChannelValuesCommandDTO.getDeviceParameter(key));
                    }

                }
                commandDTO.putDeviceParameter(valueKey, newValue);

                // Returns false without sending while the group is incomplete; this command has
                // then become the buffered one.
                if (!(checkRequiredValues(device, channelIndex, valueKey, commandDTO))) {
                    return false;
                }

                // The blind check sees the merged values, so a LEVEL buffered earlier also routes
                // a later completing write to the correction queue.
                if (checkBlindLevel(device, channelIndex, commandDTO.getValues())) {
                    setBlindLevel(vertx, device.getAccessPoint().getID(), device, channelIndex, requestID, commandDTO.getValues(),
                            deviantAddress);
                } else {
                    vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
                }
            } else {

                DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO(
                        device.getAccessPoint().getID(),
                        deviceID,
                        channelIndex,
                        "legacy",
                        requestID,
                        BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS,
                        new HashMap<>(),
                        deviantAddress);
                commandDTO.putDeviceParameter(valueKey, newValue);

                if (checkBlindLevel(device, channelIndex, commandDTO.getValues())) {
                    setBlindLevel(vertx, device.getAccessPoint().getID(), device, channelIndex, requestID, commandDTO.getValues(),
                            deviantAddress);
                } else {
                    vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
                }
            }

            return true;
        }

        throw new DeviceNotFoundException();
    }

    /**
     * Decides whether the values of commandDTO form a complete group and updates the buffered
     * command to match. It collects in paramSet the keys that belong with the keys present. The
     * command counts as complete when paramSet is non-empty and either valueKey lies outside it or
     * the number of values equals paramSet's size. Device types with no rule fall through to ret =
     * true. A complete command clears the buffer. An incomplete one becomes the buffer and false
     * is returned, including when paramSet stays empty for a device type that does have a rule.
     */
    private static boolean checkRequiredValues(IDevice device,
            int channelIndex,
            String valueKey,
            DeviceChannelValuesCommandDTO commandDTO) {

        boolean ret = false;
        // Following inputs are handled:
        //  DURATION_UNIT / DURATION_VALUE
        //  RAMP_TIME_UNIT / RAMP_TIME_VALUE
        //  IDENTIFY_TARGET_LEVEL / IDENTIFY_DURATION
        //  IDENTIFICATION_MODE_LCD_BACKLIGHT / IDENTIFICATION_MODE_KEY_VISUAL / IDENTIFY_TARGET_LEVEL
        //  WEEK_PROGRAM_TARGET_CHANNEL_LOCK / WEEK_PROGRAM_TARGET_CHANNEL_LOCKS
        //  OPTICAL_ALARM_SELECTION / ACOUSTIC_ALARM_SELECTION / DURATION_UNIT / DURATION_VALUE

        Set<String> paramSet = new HashSet<>();

        // Unit and value pairs are checked for every device. Setting DURATION_UNIT alone gives
        // paramSet {DURATION_UNIT, DURATION_VALUE}, two entries against one value, so the command
        // is buffered until DURATION_VALUE arrives and the counts match.
        if (commandDTO.getValues().containsKey("DURATION_UNIT") || commandDTO.getValues().containsKey("DURATION_VALUE")) {

            paramSet.add("DURATION_UNIT");
            paramSet.add("DURATION_VALUE");
        }

        if (commandDTO.getValues().containsKey("RAMP_TIME_UNIT") || commandDTO.getValues().containsKey("RAMP_TIME_VALUE")) {

            paramSet.add("RAMP_TIME_UNIT");
            paramSet.add("RAMP_TIME_VALUE");
        }

        // IDENTIFY_DURATION requires IDENTIFY_TARGET_LEVEL as well.
        if (commandDTO.getValues().containsKey("IDENTIFY_DURATION")) {

            paramSet.add("IDENTIFY_TARGET_LEVEL");
            paramSet.add("IDENTIFY_DURATION");
        }

        // When either identification mode is present, only the modes actually given plus
        // IDENTIFY_TARGET_LEVEL are required; IDENTIFY_TARGET_LEVEL alone instead requires both
        // modes. These branches, and the week program branch, skip all the device type rules
        // below.
        if (commandDTO.getValues().containsKey("IDENTIFICATION_MODE_LCD_BACKLIGHT") ||
            commandDTO.getValues().containsKey("IDENTIFICATION_MODE_KEY_VISUAL")) {

            if (commandDTO.getValues().containsKey("IDENTIFICATION_MODE_LCD_BACKLIGHT")) {
                paramSet.add("IDENTIFICATION_MODE_LCD_BACKLIGHT");
            }

            if (commandDTO.getValues().containsKey("IDENTIFICATION_MODE_KEY_VISUAL")) {
                paramSet.add("IDENTIFICATION_MODE_KEY_VISUAL");
            }

            paramSet.add("IDENTIFY_TARGET_LEVEL");

        } else if (commandDTO.getValues().containsKey("IDENTIFY_TARGET_LEVEL")) {

            paramSet.add("IDENTIFICATION_MODE_KEY_VISUAL");
            paramSet.add("IDENTIFICATION_MODE_LCD_BACKLIGHT");
            paramSet.add("IDENTIFY_TARGET_LEVEL");
        } else {

            if (commandDTO.getValues().containsKey("WEEK_PROGRAM_TARGET_CHANNEL_LOCK") ||
                commandDTO.getValues().containsKey("WEEK_PROGRAM_TARGET_CHANNEL_LOCKS")) {

                paramSet.add("WEEK_PROGRAM_TARGET_CHANNEL_LOCK");
                paramSet.add("WEEK_PROGRAM_TARGET_CHANNEL_LOCKS");
            } else {

                // Device-type rules apply only when none of the identification or week program
                // keys is present. For type 298, the four alarm keys form one group, and each
                // ZONE_n_ACTIVE key that is present joins it.
                if (device.getDeviceType().getId() == 298) {
                    if (commandDTO.getValues().containsKey("DURATION_UNIT") ||
                        commandDTO.getValues().containsKey("DURATION_VALUE") ||
                        commandDTO.getValues().containsKey("OPTICAL_ALARM_SELECTION") ||
                        commandDTO.getValues().containsKey("ACOUSTIC_ALARM_SELECTION")) {

                        paramSet.add("DURATION_UNIT");
                        paramSet.add("DURATION_VALUE");
                        paramSet.add("OPTICAL_ALARM_SELECTION");
                        paramSet.add("ACOUSTIC_ALARM_SELECTION");
                    }
                    if (commandDTO.getValues().containsKey("ZONE_1_ACTIVE")) {
                        paramSet.add("ZONE_1_ACTIVE");
                    }
                    if (commandDTO.getValues().containsKey("ZONE_2_ACTIVE")) {
                        paramSet.add("ZONE_2_ACTIVE");
                    }
                    if (commandDTO.getValues().containsKey("ZONE_3_ACTIVE")) {
                        paramSet.add("ZONE_3_ACTIVE");
                    }
                    if (commandDTO.getValues().containsKey("ZONE_4_ACTIVE")) {
                        paramSet.add("ZONE_4_ACTIVE");
                    }
                    if (commandDTO.getValues().containsKey("ZONE_5_ACTIVE")) {
                        paramSet.add("ZONE_5_ACTIVE");
                    }
                    if (commandDTO.getValues().containsKey("ZONE_6_ACTIVE")) {
                        paramSet.add("ZONE_6_ACTIVE");
                    }
                    if (commandDTO.getValues().containsKey("ZONE_7_ACTIVE")) {
                        paramSet.add("ZONE_7_ACTIVE");
                    }
                } else if ((channelIndex != 0) && (device.getDeviceType().getId() == 290 ||
                        device.getDeviceType().getId() == 310 ||
                        device.getDeviceType().getId() == 335 ||
                        device.getDeviceType().getId() == 311 ||
                        device.getDeviceType().getId() == 345)) {

                    // For these types on channels other than 0, LEVEL is always required, and
                    // RAMP_TIME or ON_TIME join when present. RAMP_TIME alone gives {RAMP_TIME,
                    // LEVEL} and is buffered, while LEVEL alone gives {LEVEL} and is sent at once.
                    if (commandDTO.getValues().containsKey("RAMP_TIME")) {
                        paramSet.add("RAMP_TIME");
                    }

                    if (commandDTO.getValues().containsKey("ON_TIME")) {

                        paramSet.add("ON_TIME");
                    }

                    paramSet.add("LEVEL");
                } else if (((channelIndex != 0) && (device.getDeviceType().getId() == 263 ||
                        device.getDeviceType().getId() == 262 ||
                        device.getDeviceType().getId() == 288 ||
                        device.getDeviceType().getId() == 289 ||
                        device.getDeviceType().getId() == 301 ||
                        device.getDeviceType().getId() == 316 ||
                        device.getDeviceType().getId() == 317 ||
                        device.getDeviceType().getId() == 318 ||
                        device.getDeviceType().getId() == 319 ||
                        device.getDeviceType().getId() == 272 ||
                        device.getDeviceType().getId() == 320 ||
                        device.getDeviceType().getId() == 273 ||
                        device.getDeviceType().getId() == 330 ||
                        device.getDeviceType().getId() == 326 ||
                        device.getDeviceType().getId() == 355 ||
                        device.getDeviceType().getId() == 356 ||
                        device.getDeviceType().getId() == 331 ||
                        device.getDeviceType().getId() == 361 ||
                        device.getDeviceType().getId() == 362 ||
                        device.getDeviceType().getId() == 363 ||
                        device.getDeviceType().getId() == 342 ||
                        device.getDeviceType().getId() == 343 ||
                        device.getDeviceType().getId() == 307 ||
                        (device.getDeviceType().getId() == 348 && channelIndex >= 7) ||
                        (device.getDeviceType().getId() == 360 && (channelIndex == 4 || channelIndex == 5 || channelIndex == 6))))) {

                    if (commandDTO.getValues().containsKey("ON_TIME")) {

                        paramSet.add("ON_TIME");
                    }

                    // For this long list of types on non-zero channels, STATE is the required key,
                    // with ON_TIME joining when given. Type 348 qualifies only from channel 7 on,
                    // and type 360 only on channels 4 to 6.
                    paramSet.add("STATE");
                } else if (device.getDeviceType().getId() == 360 && (channelIndex == 8 || channelIndex == 9 || channelIndex == 10
                        || channelIndex == 12 || channelIndex == 13 || channelIndex == 14)) {

                    // On the listed channels of type 360, LEVEL or COLOR on its own satisfies the
                    // group; only when neither is present are both added to paramSet.
                    boolean mandatoryGiven = false;
                    if (commandDTO.getValues().containsKey("LEVEL")) {

                        paramSet.add("LEVEL");
                        mandatoryGiven = true;
                    }

                    if (commandDTO.getValues().containsKey("COLOR")) {

                        paramSet.add("COLOR");
                        mandatoryGiven = true;
                    }

                    if (!mandatoryGiven) {
                        paramSet.add("LEVEL");
                        paramSet.add("COLOR");
                    }
                } else if ((device.getDeviceType().getId() == 282) || (device.getDeviceType().getId() == 281) || (device.getDeviceType().getId()
                        == 269) || (device.getDeviceType().getId() == 295) || (device.getDeviceType().getId() == 297) || (device.getDeviceType()
                        .getId() == 256) || (device.getDeviceType().getId() == 312) || (device.getDeviceType().getId() == 313) || (device.getDeviceType()
                        .getId() == 305) || (device.getDeviceType().getId() == 306)
                        || (device.getDeviceType().getId() == 267) || (device.getDeviceType().getId() == 327)) {

                    if (commandDTO.getValues().containsKey("SET_POINT_MODE")) {

                        paramSet.add("SET_POINT_MODE");
                    }

                    // For these types SET_POINT_TEMPERATURE is always required, with
                    // SET_POINT_MODE joining when given. A lone SET_POINT_MODE gives two entries
                    // against one value and is buffered until the temperature follows.
                    paramSet.add("SET_POINT_TEMPERATURE");

                } else if ((device.getDeviceType().getId() == 333) || (device.getDeviceType().getId() == 332) || (device.getDeviceType()
                        .getId() == 344) || (device.getDeviceType().getId() == 354)) {

                    if (commandDTO.getValues().containsKey("LEVEL_2")) {

                        paramSet.add("LEVEL_2");
                    }

                    // LEVEL is required here, and LEVEL_2 joins when given; a lone LEVEL_2 waits
                    // for LEVEL.
                    paramSet.add("LEVEL");
                } else {

                    // Any other device type counts as complete. ret stays true even when a
                    // duration or ramp pair collected above is incomplete, so such a command is
                    // sent and the buffer is left as it was.
                    ret = true;
                }
            }
        }

        // Counts are compared, not names. With paramSet {LEVEL}, values {LEVEL, X} and valueKey
        // LEVEL, the sizes 1 and 2 differ and the command stays incomplete. A valueKey outside a
        // non-empty paramSet makes the command complete regardless of size.
        if ((paramSet.size() > 0) && (!paramSet.contains(valueKey) ||
                (paramSet.contains(valueKey) && (paramSet.size() == commandDTO.getValues().size())))) {

            ret = true;
            storedDeviceChannelValuesCommandDTO = null;
        }

        if (!ret) {
            // The incomplete command replaces whatever was buffered, even if that was for another
            // device or channel.
            storedDeviceChannelValuesCommandDTO = commandDTO;
        }

        return ret;
    }

    /**
     * True for blind virtual receiver channels whose values contain LEVEL or LEVEL_2, the keys
     * that are routed through the correction queue.
     */
    private static boolean checkBlindLevel(IDevice device, int channelIndex, Map<String, Object> values) {

        IChannel channel = device.getChannel(channelIndex);
        return channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.BLIND_VIRTUAL_RECEIVER &&
                (values.containsKey("LEVEL") || values.containsKey("LEVEL_2"));
    }

    /**
     * Hands blind level writes to QUEUE_LEGACY_BLIND_LEVEL_CORRECTION as a deviant-address set
     * command instead of sending them to backend.command.hmip. deviantAddress is null for ordinary
     * writes and holds the group address for smoke detector writes.
     */
    private static void setBlindLevel(Vertx vertx,
            String accessPointId,
            IDevice device,
            int channelIndex,
            int requestID,
            Map<String, Object> values,
            String deviantAddress) {

        DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO(accessPointId,
                device.getID(),
                channelIndex,
                "legacy",
                requestID,
                BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS,
                values, deviantAddress);
        vertx.eventBus().send("QUEUE_LEGACY_BLIND_LEVEL_CORRECTION", commandDTO.toJson());
    }

    /**
     * Collects the links of every channel of every device in the shared map, skipping
     * central-device links and links marked TO_BE_REMOVED, as fillLinksOfChannel does. An entry
     * equal to one already collected is skipped; both ends of a link produce the same sender,
     * receiver, name and description.
     */
    public static LinkInfo[] getAllLinks(Integer flags, Vertx vertx) {

        List<LinkInfo> allLinks = new ArrayList<LinkInfo>();
        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.devices");
        for (IDevice device : deviceMap.values()) {

            int numberOfChannels = device.getChannelList().size();
            for (int i = 0; i < numberOfChannels; i++) {

                List<LinkInfo> links = getLinksOfChannel(device, i);
                for (LinkInfo linkInfo : links) {

                    if (!allLinks.contains(linkInfo)) {

                        allLinks.add(linkInfo);
                    }
                }
            }
        }

        return allLinks.toArray(new LinkInfo[allLinks.size()]);
    }

    /**
     * Returns the links of one channel, or of all the device's channels for a device-level
     * address, as built by getLinksOfChannel.
     */
    public static LinkInfo[] getLinks(String address, Integer flags, Vertx vertx) throws DeviceNotFoundException {

        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);
        IDevice device = getDevice(deviceID, vertx);
        if (device != null && device.getChannelList().size() > channelIndex) {

            List<LinkInfo> links = getLinksOfChannel(device, channelIndex);
            return links.toArray(new LinkInfo[links.size()]);
        }

        throw new DeviceNotFoundException();
    }

    /**
     * With DEVICE_CHANNEL_INDEX every channel is visited into one shared list, so
     * fillLinksOfChannel's duplicate check spans the whole device.
     */
    public static List<LinkInfo> getLinksOfChannel(IDevice device, int channelIndex) {

        List<LinkInfo> links = new ArrayList<LinkInfo>();
        if (channelIndex == DEVICE_CHANNEL_INDEX) {
            for (int i = 0; i < device.getChannelList().size(); i++) {

                IChannel channel = device.getChannel(i);
                fillLinksOfChannel(device, i, links, channel);
            }
        } else {
            IChannel channel = device.getChannel(channelIndex);
            fillLinksOfChannel(device, channelIndex, links, channel);
        }

        return links;
    }

    /**
     * Turns one channel's link partners into LinkInfo entries. Name and description always come
     * from LinkUtil with the sender first in the key, so a receiver channel looks up the same
     * metadata as its sender. Channels whose role is neither receiver nor sender still produce
     * entries, but these carry only the zero flags.
     */
    private static void fillLinksOfChannel(IDevice device, int channelIndex, List<LinkInfo> links, IChannel channel) {
        // Only consider existing links that are not central device links

        List<LinkPartner> linkPartners = new ArrayList<LinkPartner>();
        for (LinkPartner linkPartner : channel.getLinkPartners()) {

            if (!linkPartner.isCentralDeviceLink() && linkPartner.getState() != LinkState.TO_BE_REMOVED) {
                linkPartners.add(linkPartner);
            }
        }

        for (int i = 0; i < linkPartners.size(); i++) {

            LinkPartner linkPartner = linkPartners.get(i);

            LinkInfo linkInfo = new LinkInfo();
            if (channel.getChannelDescription().getChannelTypeDescription().getLinkRole() == LinkRole.RECEIVER) {

                linkInfo.setReceiver(getChannelAddress(device.getID(), channelIndex));
                linkInfo.setSender(getChannelAddress(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex()));

                LinkData data = LinkUtil.getLinkInfo(linkPartner.getLinkPartnerID(),
                        linkPartner.getChannelIndex(),
                        device.getID(),
                        channelIndex);
                linkInfo.setName(data.getName());
                linkInfo.setDescription(data.getDescription());
            } else if (channel.getChannelDescription().getChannelTypeDescription().getLinkRole() == LinkRole.SENDER) {

                linkInfo.setReceiver(getChannelAddress(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex()));
                linkInfo.setSender(getChannelAddress(device.getID(), channelIndex));

                // Fetch the Link Informations from the Link managment
                LinkData data = LinkUtil.getLinkInfo(device.getID(),
                        channelIndex,
                        linkPartner.getLinkPartnerID(),
                        linkPartner.getChannelIndex());
                linkInfo.setName(data.getName());
                linkInfo.setDescription(data.getDescription());
            }

            linkInfo.setFlags(0);

            if (!links.contains(linkInfo)) {
                links.add(linkInfo);
            }
        }
    }

    /**
     * Returns the peer channel addresses of a channel, or of all channels for a device-level
     * address. Central-device links are skipped, but unlike fillLinksOfChannel, partners marked
     * TO_BE_REMOVED are listed, and a peer linked to several channels appears once per link.
     */
    public static String[] getLinkPeers(String address, Vertx vertx) throws DeviceNotFoundException {

        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        IDevice device = getDevice(deviceID, vertx);
        if (device != null && device.getChannelList().size() > channelIndex) {

            List<String> linkPeers = new ArrayList<String>();

            if (channelIndex == DEVICE_CHANNEL_INDEX) {
                for (int i = 0; i < device.getChannelList().size(); i++) {

                    IChannel channel = device.getChannel(i);
                    for (LinkPartner linkPartner : channel.getLinkPartners()) {

                        if (!linkPartner.isCentralDeviceLink()) {

                            linkPeers.add(getChannelAddress(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex()));
                        }
                    }
                }
            } else {
                IChannel channel = device.getChannel(channelIndex);
                for (LinkPartner linkPartner : channel.getLinkPartners()) {

                    if (!linkPartner.isCentralDeviceLink()) {

                        linkPeers.add(getChannelAddress(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex()));
                    }
                }
            }

            return linkPeers.toArray(new String[linkPeers.size()]);
        }

        throw new DeviceNotFoundException();
    }

    /**
     * Reads the stored link name and description for a sender/receiver address pair from LinkUtil.
     * Only the IDs are resolved; whether such a link exists is not checked.
     */
    public static LinkShortInfo getLinkInfo(String sender, String receiver, Vertx vertx) throws DeviceNotFoundException {

        String deviceIdA = getDeviceID(sender, vertx);
        int channelIndexA = getChannelIndex(sender);

        String deviceIdB = getDeviceID(receiver, vertx);
        int channelIndexB = getChannelIndex(receiver);

        LinkShortInfo info = new LinkShortInfo();

        LinkData data = LinkUtil.getLinkInfo(deviceIdA, channelIndexA, deviceIdB, channelIndexB);

        info.setName(data.getName());
        info.setDescription(data.getDescription());

        return info;
    }

    /**
     * Stores name and description with the same key order used by fillLinksOfChannel and addLink:
     * sender device and channel first.
     */
    public static void setLinkInfo(String sender, String receiver, String name, String description, Vertx vertx)
            throws DeviceNotFoundException {

        String deviceIdA = getDeviceID(sender, vertx);
        int channelIndexA = getChannelIndex(sender);

        String deviceIdB = getDeviceID(receiver, vertx);
        int channelIndexB = getChannelIndex(receiver);

        LinkUtil.setLinkInfo(deviceIdA, channelIndexA, deviceIdB, channelIndexB, name, description);
    }

    // Meta data storage

    public static Object getMetaData(String objectId, String dataId) {

        return MetadataUtil.getMetaData(objectId, dataId);
    }

    public static void setMetaData(String objectId, String dataId, Object value) {

        MetadataUtil.setMetaData(objectId, dataId, value);
    }

    /**
     * Writes the link's name and description to LinkUtil before asking the backend to create the
     * link, whatever the command's later outcome. Returns how many responses the caller should
     * wait for: 2 when both devices are reachable, otherwise 1.
     */
    public static int addLink(String sender,
            String receiver,
            String name,
            String description,
            int requestID,
            Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {

        int expectedResponses = 1;
        // Send request to backend

        String senderDeviceID = getDeviceID(sender, vertx);
        int senderChannelIndex = getChannelIndex(sender);
        String receiverDeviceID = getDeviceID(receiver, vertx);
        int receiverChannelIndex = getChannelIndex(receiver);

        IDevice firstDevice = getDevice(senderDeviceID, vertx);
        IDevice secondDevice = getDevice(receiverDeviceID, vertx);

        // Keep the name and description in the metadata
        LinkUtil.setLinkInfo(senderDeviceID, senderChannelIndex, receiverDeviceID, receiverChannelIndex, name, description);

        LinkCommandDTO commandDTO = new LinkCommandDTO(firstDevice.getAccessPoint().getID(),
                senderDeviceID,
                senderChannelIndex,
                "legacy",
                requestID,
                BackendCommandType.LINK_CREATE,
                receiverDeviceID,
                receiverChannelIndex);
        vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());

        if (firstDevice.isReachable() && secondDevice.isReachable()) {
            // We are waiting for two responses
            expectedResponses = 2;
        }

        return expectedResponses;
    }

    /**
     * Removes the stored metadata, then sends LINK_REMOVE. The response count follows the same
     * reachability rule as addLink.
     */
    public static int removeLink(String sender, String receiver, int requestID, Vertx vertx)
            throws AccessPointNotFoundException, DeviceNotFoundException {

        int expectedResponses = 1;
        // Send request to backend

        String senderDeviceID = getDeviceID(sender, vertx);
        int senderChannelIndex = getChannelIndex(sender);
        String receiverDeviceID = getDeviceID(receiver, vertx);
        int receiverChannelIndex = getChannelIndex(receiver);

        IDevice firstDevice = getDevice(senderDeviceID, vertx);
        IDevice secondDevice = getDevice(receiverDeviceID, vertx);

        // Remove the entry in the metadata (if there)
        LinkUtil.removeLinkInfo(senderDeviceID, senderChannelIndex, receiverDeviceID, receiverChannelIndex);

        LinkCommandDTO commandDTO = new LinkCommandDTO(firstDevice.getAccessPoint().getID(),
                senderDeviceID,
                senderChannelIndex,
                "legacy",
                requestID,
                BackendCommandType.LINK_REMOVE,
                receiverDeviceID,
                receiverChannelIndex);
        vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());

        if (firstDevice.isReachable() && secondDevice.isReachable()) {
            // We are waiting for two responses
            expectedResponses = 2;
        }

        return expectedResponses;
    }

    /**
     * Creates a link from a channel to the central device. The device is looked up by the exact ID
     * from getDeviceID, and the check channelIndex >= 0 makes device-level addresses end in
     * DeviceNotFoundException. Returns false without sending when the channel has no link role or
     * already has a central link partner with the same channel index, and true once LINK_CREATE
     * has been sent.
     */
    public static boolean createCentralLink(String address, int requestID, Vertx vertx)
            throws AccessPointNotFoundException, DeviceNotFoundException {

        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);
        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.devices");
        IDevice device = deviceMap.get(deviceID);
        if (device != null && channelIndex >= 0 && device.getChannelList().size() > channelIndex) {
            IChannel channel = device.getChannel(channelIndex);
            if (channel.getChannelDescription().getChannelTypeDescription().getLinkRole() != LinkRole.NONE) {

                LinkPartner linkpartner = channel.getLinkPartner("CENTRAL_DEVICE", channelIndex);
                if (linkpartner == null) {

                    // Condition ok, create Central link
                    LinkCommandDTO commandDTO = new LinkCommandDTO(device.getAccessPoint().getID(),
                            deviceID,
                            channelIndex,
                            "legacy",
                            requestID,
                            BackendCommandType.LINK_CREATE,
                            "CENTRAL_DEVICE",
                            channelIndex);
                    vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());

                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        throw new DeviceNotFoundException();
    }

    /**
     * Sends a DEVICE_EXCLUDE command for a device-level address; a channel address throws the
     * device-expected exception. The command always goes to the backend, but its send-request flag
     * is cleared when sendExclude is false, or when the device is unreachable and the force flag
     * is set. For example, flags 0x02 with an unreachable device clears the flag, while flags 0x02
     * with a reachable device keeps it.
     */
    public static void excludeDevice(String address, int flags, int requestID, Vertx vertx, boolean sendExclude)
            throws AccessPointNotFoundException, DeviceNotFoundException {

        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        if (channelIndex != DEVICE_CHANNEL_INDEX) {
            throw NotificationUtil.getDeviceExpectedException();
        }

        // Send request to backend
        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.devices");

        IDevice device = deviceMap.get(deviceID);
        if (device == null) {

            throw new DeviceNotFoundException();
        }

        DeviceExclusionCommandDTO commandDTO = new DeviceExclusionCommandDTO(device.getAccessPoint().getID(),
                deviceID,
                "legacy",
                requestID,
                BackendCommandType.DEVICE_EXCLUDE,
                true);

        // Do not send the exclusion request if not wanted or if an unreachable device is removed by force
        if (!sendExclude || (!device.isReachable() && (flags & DELETE_FLAG_FORCE) != 0)) {
            commandDTO.setSendRequest(false);
        }

        vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
    }

    /**
     * True only when the firmware update state is READY_FOR_UPDATE. The device address may be a
     * suffix or a channel address, as getDeviceID allows.
     */
    public static boolean isUpdateInstallable(String device, Vertx vertx) throws DeviceNotFoundException {

        String deviceID = getDeviceID(device, vertx);
        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.devices");
        ShareableHMIPDevice dev = deviceMap.get(deviceID);
        if (dev == null) {

            throw new DeviceNotFoundException();
        }

        return dev.getUpdateState() == HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE;
    }

    /**
     * Sends DEVICE_DO_UPDATE for the resolved device without consulting isUpdateInstallable.
     */
    public static void installUpdate(String deviceAddress, int requestID, Vertx vertx)
            throws AccessPointNotFoundException, DeviceNotFoundException {

        String deviceID = getDeviceID(deviceAddress, vertx);
        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.devices");
        IDevice device = deviceMap.get(deviceID);
        if (device == null) {

            throw new DeviceNotFoundException();
        }

        ICommandDTO command = new DeviceCommandDTO(device.getAccessPoint().getID(),
                deviceID,
                "legacy",
                requestID,
                BackendCommandType.DEVICE_DO_UPDATE);
        vertx.eventBus().send("backend.command.hmip", command.toJson());
    }

    /**
     * Builds the legacy channel address: prefix 'AB', ID 'ABC123' and index 4 give 'C123:4'.
     */
    public static String getChannelAddress(String deviceID, int channelIndex) {

        return getDeviceLegacyAddress(deviceID) + DeviceUtil.ADDRESS_SEPARATOR + channelIndex;
    }

    /**
     * Cuts as many leading characters as the prefix is long, without comparing them to the prefix;
     * an ID no longer than the prefix is returned whole.
     */
    public static String getDeviceLegacyAddress(String id) {

        if (id.length() > addressPrefix.length()) {

            return id.substring(addressPrefix.length());
        } else {

            return id;
        }
    }

    /**
     * An address is device-level when it contains no ':'.
     */
    private static boolean isDevice(String address) {
        return !address.contains(DeviceUtil.ADDRESS_SEPARATOR);
    }

    /**
     * Maps a legacy address back to a device ID, using the part before ':'. CENTRAL_DEVICE and
     * ALL_SMOKE_DETECTORS are returned as they are. Otherwise an exact key in the shared device
     * map wins, then the first key in map iteration order that ends with the given text, so 'C123'
     * finds 'ABC123'. No match throws DeviceNotFoundException.
     */
    public static String getDeviceID(String address, Vertx vertx) throws DeviceNotFoundException {

        String sgtinSuffix = address;
        if (!isDevice(address)) {
            sgtinSuffix = address.split(DeviceUtil.ADDRESS_SEPARATOR)[0];
        }

        // Special cases
        if ("CENTRAL_DEVICE".equals(sgtinSuffix)) {
            return sgtinSuffix;
        } else if ("ALL_SMOKE_DETECTORS".equals(sgtinSuffix)) {
            return sgtinSuffix;
        }

        LocalMap<String, IDevice> devices = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.devices");
        if (devices.get(sgtinSuffix) != null) {
            return sgtinSuffix;
        }

        for (String sgtin : devices.keySet()) {
            if (sgtin.endsWith(sgtinSuffix)) {
                return sgtin;
            }
        }

        throw new DeviceNotFoundException();
    }

    /**
     * Returns -1 for device-level addresses, otherwise the integer after the first ':'. For
     * example, 'C123:4' gives 4, and a non-numeric part throws NumberFormatException.
     */
    public static int getChannelIndex(String address) {

        if (isDevice(address)) {

            return DeviceUtil.DEVICE_CHANNEL_INDEX;
        }

        return Integer.parseInt(address.split(DeviceUtil.ADDRESS_SEPARATOR)[1]);
    }

    /**
     * Maps HMIP logical types to legacy type names: BOOLEAN becomes 'BOOL', INTEGER and LONG both
     * become 'INTEGER', and a type without its own case keeps its enum name.
     */
    private static String getDataType(LogicalType logicalType) {

        switch (logicalType) {

            case ACTION:
                return "ACTION";
            case BOOLEAN:
                return "BOOL";
            case ENUM:
                return "ENUM";
            case FLOAT:
                return "FLOAT";
            case INTEGER:
            case LONG:
                return "INTEGER";
            case STRING:
                return "STRING";
            default:
                return logicalType.name();
        }
    }

    /**
     * Reads the table on each call, so a newly set properties table takes effect immediately.
     */
    private static boolean isBackupChannelEnabled() {
        return Boolean.parseBoolean(legacyParameters.getProperty(BACKUP_CHANNEL_ENABLED, Boolean.FALSE.toString()));
    }

    /**
     * Returns false only for the zone and alarm mode parameters, and only while the backup channel
     * setting is off; every other name, and every name when the setting is on, returns true.
     */
    public static boolean isBackupChannelParameterOrEnabled(String parameterName) {

        boolean result = true;
        if (!isBackupChannelEnabled()) {

            switch (parameterName) {
                case "ZONE_1_ACTIVE":
                case "ZONE_2_ACTIVE":
                case "ZONE_3_ACTIVE":
                case "ZONE_4_ACTIVE":
                case "ZONE_5_ACTIVE":
                case "ZONE_6_ACTIVE":
                case "ZONE_7_ACTIVE":
                case "ZONE_1_ALARM":
                case "ZONE_2_ALARM":
                case "ZONE_3_ALARM":
                case "ZONE_4_ALARM":
                case "ZONE_5_ALARM":
                case "ZONE_6_ALARM":
                case "ZONE_7_ALARM":
                    result = false;
                    break;
                case "ALARM_MODE_TYPE":
                case "ALARM_MODE_ZONE_1":
                case "ALARM_MODE_ZONE_2":
                case "ALARM_MODE_ZONE_3":
                case "ALARM_MODE_ZONE_4":
                case "ALARM_MODE_ZONE_5":
                case "ALARM_MODE_ZONE_6":
                case "ALARM_MODE_ZONE_7":
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * Adds one parameter's legacy description, unless the override table disables it for this type
     * name or it is a zone parameter hidden by the backup channel setting. Operations come from
     * the IO operations value, flags from the parameter name, and default, minimum and maximum
     * from the parameter. The value list comes from a StringEnumToInteger converter, and tab
     * order, unit and control come from overrides.
     */
    public static void addDescriptionOfParameter(ParamsetDescription paramsetDescription, AbstractParameter parameter,
            String typeName) {

        // Check if the parameters are disabled (invisible for the communication interface)
        String disabled = legacyParameters.getProperty(String.format("%s.%s.Disabled", typeName, parameter.getName()));
        if (disabled != null && Boolean.parseBoolean(disabled)) {

            return;
        }
        if (!isBackupChannelParameterOrEnabled(parameter.getName())) {
            return;
        }

        ParameterDescription parameterDescription = new ParameterDescription(new RpcStruct());
        parameterDescription.setIdentifier(parameter.getName());
        parameterDescription.setDataType(getDataType(parameter.getLogicalType()));
        parameterDescription.setOperations(parameter.getIoOperations().getValue());
        // UNREACH gets flags 0x01|0x08|0x10, the listed status and error parameters get 0x01|0x08,
        // and all other parameters get 0x01.
        if (parameter.getName().equals("UNREACH")) {

            parameterDescription.setFlags(0x01 | 0x08 | 0x10);
        } else if (parameter.getName().equals("CONFIG_PENDING") ||
                parameter.getName().equals("LOW_BAT") ||
                parameter.getName().equals("ERROR_CODE") ||
                parameter.getName().equals("ERROR_OVERHEAT") ||
                parameter.getName().equals("SABOTAGE") ||
                parameter.getName().equals("SENSOR_ERROR") ||
                parameter.getName().equals("ERROR_UNDERVOLTAGE") ||
                parameter.getName().equals("ERROR_NON_FLAT_POSITIONING") ||
                parameter.getName().equals("ERROR_COPROCESSOR") ||
                parameter.getName().equals("ERROR_RESTART_NEEDED")) {

            parameterDescription.setFlags(0x01 | 0x08);
        } else {

            parameterDescription.setFlags(0x01);
        }

        parameterDescription.setDefaultValue(parameter.getDefaultValue());
        parameterDescription.setMinimumValue(parameter.getMinValue());
        parameterDescription.setMaximumValue(parameter.getMaxValue());

        // Handle the EnumValues
        if (parameter.getLogicalType() == LogicalType.ENUM &&
                parameter.getTypeConverter() instanceof StringEnumToInteger) {

            // Only ENUM parameters with this converter get a value list; each string's index in it
            // is the ordinal used when replaceEnumValueWithOrdinal is on.
            StringEnumToInteger converter = (StringEnumToInteger)parameter.getTypeConverter();
            parameterDescription.setValueList(converter.getEnumString());
        }

        // Overrides are applied last, after all built-in fields have been set.
        fillLegacyParameter(parameter, parameterDescription, typeName);

        paramsetDescription.setParameterDescription(parameter.getName(), parameterDescription);
    }

    /**
     * Resolves the parameter for the given paramset type and converts the value; with ordinal mode
     * off, or with no device, it returns the value untouched. VALUES uses the channel's state
     * parameter, MASTER its configuration parameter and SERVICE the device's service description.
     * Any other type, such as a peer address or LINK, uses the link configuration of the channel
     * description at that index. An unknown parameter name leaves the value as it is.
     */
    public static Object convertParameterValue(IDevice device, int channelIndex, String parameterName, Object value, boolean out, String parameterSetType) {

        if (replaceEnumValueWithOrdinal && device != null) {

            AbstractParameter parameter = null;
            if (parameterSetType.equals("VALUES")) {

                parameter = device.getChannel(channelIndex).getStateParameter(parameterName);
            } else if (parameterSetType.equals("MASTER")) {

                parameter = device.getChannel(channelIndex).getConfigurationParameter(parameterName);
            } else if (parameterSetType.equals("SERVICE")) {

                parameter = device.getDeviceDescription().getServiceDescription().getParameter(parameterName);
            } else {

                ConfigurationDescription linkDescription = device.getDeviceDescription().getChannelDescriptionList().get(channelIndex).getChannelTypeDescription().getLinkConfigurationDescription();
                parameter = linkDescription == null ? null : linkDescription.getParameter(parameterName);
            }

            if (parameter == null) {

                return value;
            }

            return convertParameterValue(parameter, value, out);
        } else {

            return value;
        }
    }

    /**
     * Converts between enum strings and ordinals for ENUM parameters with a StringEnumToInteger
     * converter. With out true a string becomes its index, and with out false a number becomes the
     * string at that index; for the list OFF, ON, AUTO, 'ON' gives 1 and 2 gives 'AUTO'. Strings
     * not in the list, out-of-range numbers and values of the wrong kind are returned unchanged,
     * the last two with a debug log. An incoming string passes through without a log.
     */
    public static Object convertParameterValue(AbstractParameter parameter, Object value, boolean out) {

        if (replaceEnumValueWithOrdinal && parameter.getLogicalType() == LogicalType.ENUM &&
                parameter.getTypeConverter() instanceof StringEnumToInteger) {

            String[] values = ((StringEnumToInteger)parameter.getTypeConverter()).getEnumString();
            if (out && (value instanceof String)) {

                Integer ordinal = 0;
                for (String enumValue : values) {
                    if (enumValue.equals(value)) {

                        return ordinal;

                    }
                    ordinal++;
                }
            } else if (!out && (value instanceof Number)) {

                Number numberValue = (Number)value;
                // intValue truncates, so 1.9 selects index 1, while negative or too-large numbers
                // fall through to the log.
                if (numberValue.intValue() >= 0 && numberValue.intValue() < values.length) {

                    return values[numberValue.intValue()];
                } else {

                    logger.debug("DEV: invalid parameter value {} = {} (out of range)", parameter.getName(), value);
                }
            } else if (out || !(value instanceof String)) {

                logger.debug("DEV: invalid call of convert parameter value {} = {}", parameter.getName(), value);
            }
        }
        return value;
    }

    /**
     * Wraps one parameter's raw value without enum conversion, or wraps its default marked
     * undefined when the key is missing.
     */
    private static void addValueAsUndefinedValueToResponse(RpcStruct values, RpcStruct response, AbstractParameter parameter) {
        UndefinedValue undefinedValue = new UndefinedValue();
        Object value = values.get(parameter.getName());
        if (value == null) {

            undefinedValue.setUndefined(true);
            undefinedValue.setValue(parameter.getDefaultValue());
        } else {

            undefinedValue.setUndefined(false);
            undefinedValue.setValue(value);
        }

        response.put(parameter.getName(), undefinedValue);
    }

    /**
     * Same as addValueAsUndefinedValueToResponse, but converts the value or default for output, so
     * ENUM defaults also become ordinals.
     */
    private static void addConvertedValueAsUndefinedValueToResponse(RpcStruct values, RpcStruct response, AbstractParameter parameter) {
        UndefinedValue undefinedValue = new UndefinedValue();
        Object value = values.get(parameter.getName());
        if (value == null) {

            undefinedValue.setUndefined(true);
            undefinedValue.setValue(convertParameterValue(parameter, parameter.getDefaultValue(), true));
        } else {

            undefinedValue.setUndefined(false);
            undefinedValue.setValue(convertParameterValue(parameter, value, true));
        }

        response.put(parameter.getName(), undefinedValue);
    }

    /**
     * Returns the channel type name, replaced by the override table's entry of that name when
     * there is one; this name becomes the legacy channel TYPE.
     */
    private static String getChannelType(IChannel channel) {
        String channelType = channel.getChannelDescription().getChannelTypeDescription().getChannelType().name();

        if (legacyParameters.containsKey(channelType)) {
            channelType = legacyParameters.getProperty(channelType, channelType);
        }

        return channelType;
    }

    private static void fillLegacyParameter(AbstractParameter abstractParameter, ParameterDescription parameterDescription,
            String typeName) {

        String tabOrderValue = legacyParameters.getProperty(String.format("%s.%s.TabOrder", typeName, abstractParameter.getName()));
        if (tabOrderValue != null) {

            parameterDescription.setTabOrder(Integer.parseInt(tabOrderValue));
        }

        String unitValue = legacyParameters.getProperty(String.format("%s.%s.Unit", typeName, abstractParameter.getName()));
        if (unitValue != null) {

            parameterDescription.setUnit(unitValue);
        }

        String controlValue = legacyParameters.getProperty(String.format("%s.%s.Control", typeName, abstractParameter.getName()));
        if (controlValue != null) {

            parameterDescription.setControl(controlValue);
        }
    }

    /**
     * Changes how every later address is shortened, and so which suffixes getDeviceID must
     * resolve.
     */
    public static synchronized void setAddressPrefix(String prefix) {
        DeviceUtil.addressPrefix = prefix;
    }

    /**
     * Replaces the override table as a whole. The given Properties object itself is kept, so later
     * changes to it are seen by every lookup.
     */
    public static synchronized void setLegacyParameters(Properties legacyParameters) {
        DeviceUtil.legacyParameters = legacyParameters;
    }

    /**
     * Switches both convertParameterValue overloads between passing values through and exchanging
     * enum ordinals.
     */
    public static synchronized void setReplaceEnumValueWithOrdinal(boolean replaceEnumValueWithOrdinal) {
        DeviceUtil.replaceEnumValueWithOrdinal = replaceEnumValueWithOrdinal;
    }

    //
    // simple convenience functions
    //
    public static IDevice getDevice(String deviceID, Vertx vertx) throws DeviceNotFoundException {
        // Accepts anything getDeviceID accepts, so a channel address or an ID suffix also finds
        // the device. A special token throws DeviceNotFoundException unless the map has an entry
        // under that exact key.
        String devID = getDeviceID(deviceID, vertx);
        IDevice dev = (IDevice) vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").get(devID);
        if (dev == null) {
            throw new DeviceNotFoundException();
        }
        return dev;
    }

    /**
     * Answers from the device's listener mode; unknown devices throw through getDevice.
     */
    public static boolean isDeviceNonPermanentListener(String deviceID, Vertx vertx) throws DeviceNotFoundException {
        IDevice dev = getDevice(deviceID, vertx);

        return (dev.getListenerMode().isNonPermanentListener()) ;
    }

    /**
     * Uses the same 'SD' description type test as the smoke detector group lookup in
     * putParameterSet and setValue.
     */
    public static boolean isDeviceSmokeDetector(String deviceID, Vertx vertx) throws DeviceNotFoundException {
        IDevice dev = getDevice(deviceID, vertx);

        return dev.getDeviceType().getDeviceDescription().getType().equals("SD") ;
    }

}
