/*
 * Turns each backend command received as JSON on the event bus into a call on the device, link or
 * access-point subcommand handler. It first resolves what the command names: the access point from
 * a shared local map, and devices through the device handler. It also checks that every channel
 * index it needs exists. Each check that fails throws, and handleCommand catches each such checked
 * exception in one place and publishes a notification carrying the command's caller and request
 * id. The three handlers are built in start before the consumer is registered, so they exist when
 * the first message arrives.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.backend.MissingNonOptionalParameterException;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.backend.WrongAccessPointException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.backendhandler.AccessPointSubcommandHandler;
import de.eq3.cbcs.server.core.vertx.backendhandler.DeviceSubcommandHandler;
import de.eq3.cbcs.server.core.vertx.backendhandler.LinkSubcommandHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceExclusionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelParameterNotificationDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_COMMAND_TYPE;

/**
 * The backend API (CoreVerticleIdentifier.VERTICLE_RFD_API_HANDLER): takes the commands on "backend.command.hmip",
 * reads them with {@link BackendCommandType#getByValue(String)} and {@link BackendCommandType#getCommandDTO()}, looks
 * up the access point, device, channel and link partner they name and hands them to the subcommand handler of their
 * category (device, link, or access point and common). What cannot be carried out is answered on "backend.notification.hmip": UNKNOWN_ACCESS_POINT,
 * UNKNOWN_DEVICE, WRONG_ACCESS_POINT, INVALID_CHANNEL, UNKNOWN_PARAMETER, MISSING_NON_OPTIONAL_PARAMETER,
 * INVALID_PARAMETER_VALUE, or RESPONSE_NAK for a command without a handler.
 */
public class RFDApiHandler extends AbstractVerticle {

    /**
     * Static, so all instances share one logger; it only writes debug lines for incoming commands
     * and rejected parameter values.
     */
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(RFDApiHandler.class);

    /**
     * The three handlers stay null until start runs and are then reused for every message; none of
     * them is replaced afterwards.
     */
    private AccessPointSubcommandHandler accessPointSubcommandHandler;
    private DeviceSubcommandHandler deviceSubcommandHandler;
    private LinkSubcommandHandler linkSubcommandHandler;

    @Override
    public void start() throws Exception {
        // The handlers are created before the consumer is registered because handleCommand
        // dereferences them for every message.
        super.start();
        accessPointSubcommandHandler = new AccessPointSubcommandHandler(vertx);
        deviceSubcommandHandler = new DeviceSubcommandHandler(vertx);
        linkSubcommandHandler = new LinkSubcommandHandler(vertx);
        // The consumer has no unregister path in this class, so commands keep arriving for as long
        // as the verticle is deployed.
        vertx.eventBus().<JsonObject>consumer("backend.command.hmip", this::handleCommand);
    }

    private void handleCommand(Message<JsonObject> message) {
        // A body without the command type key yields an empty string instead of null before the
        // lookup.
        BackendCommandType commandType = BackendCommandType.getByValue(message.body().getString(JSON_ELEMENT_COMMAND_TYPE, ""));
        // The command type supplies a fresh DTO, which init then fills from the whole message
        // body.
        ICommandDTO command = commandType.getCommandDTO();
        command.init(message.body());
        logger.debug("Backend command {} from {}", commandType, command.getCallerId());
        // Only AccessPointCommandDTO carries an access point id; for any other command this stays
        // null, and the notifications sent by notify then carry null.
        String accessPointId = command instanceof AccessPointCommandDTO ? ((AccessPointCommandDTO) command).getAccessPointId() : null;
        try {
            // The switch runs on the category, not on the exact type; the device and link branches
            // cast to the DTO that their category implies.
            switch (commandType.getCategory()) {
            case BackendCommandType.BACKEND_COMMAND_CATEGORY_DEVICE:
                handleDeviceCommand((DeviceCommandDTO) command);
                break;
            case BackendCommandType.BACKEND_COMMAND_CATEGORY_LINK:
                handleLinkCommand((DeviceChannelCommandDTO) command);
                break;
            case BackendCommandType.BACKEND_COMMAND_CATEGORY_ACCESS_POINT:
                // The access point is resolved before the handler runs, so an unknown id is
                // reported as UNKNOWN_ACCESS_POINT and the handler never gets a null access point.
                // A false return means the handler did not take the command.
                if (!accessPointSubcommandHandler.handleAccessPointCommand((AccessPointCommandDTO) command,
                        getAccessPoint((AccessPointCommandDTO) command))) {
                    notify(accessPointId, command, BackendNotificationType.RESPONSE_NAK);
                }
                break;
            default:
                // Common commands skip every lookup and receive only the DTO.
                if (!accessPointSubcommandHandler.handleCommonCommand(command)) {
                    notify(accessPointId, command, BackendNotificationType.RESPONSE_NAK);
                }
                break;
            }
        } catch (CommandException e) {
            // A CommandException already carries the notification type chosen where it was thrown,
            // for example INVALID_CHANNEL from checkChannel.
            notify(accessPointId, command, e.notificationType);
        } catch (DeviceNotFoundException e) {
            notify(accessPointId, command, BackendNotificationType.UNKNOWN_DEVICE);
        } catch (WrongAccessPointException e) {
            notify(accessPointId, command, BackendNotificationType.WRONG_ACCESS_POINT);
        } catch (ParameterNotFoundException e) {
            // Parameter failures go through notifyParameter so that the reply also names the
            // device, the channel and the offending parameter.
            notifyParameter(command, BackendNotificationType.UNKNOWN_PARAMETER, e.getParameterName());
        } catch (MissingNonOptionalParameterException e) {
            notifyParameter(command, BackendNotificationType.MISSING_NON_OPTIONAL_PARAMETER, e.getParameterName());
        } catch (ConversionException | InvalidEnumValueException | InvalidParameterLengthException e) {
            // Conversion failures are logged with their message, because the
            // INVALID_PARAMETER_VALUE notification does not say which value was wrong.
            logger.debug("Backend command {}: {}", commandType, e.getMessage());
            notify(accessPointId, command, BackendNotificationType.INVALID_PARAMETER_VALUE);
        }
    }

    private void handleDeviceCommand(DeviceCommandDTO command) throws CommandException, DeviceNotFoundException,
            WrongAccessPointException, ParameterNotFoundException, MissingNonOptionalParameterException,
            ConversionException, InvalidEnumValueException, InvalidParameterLengthException {
        // The access point is resolved before the device, so a command naming both an unknown
        // access point and an unknown device reports UNKNOWN_ACCESS_POINT.
        ShareableHMIPAccessPoint accessPoint = getAccessPoint(command);
        IDevice device = getDevice(accessPoint, command.getDeviceId());
        String callerId = command.getCallerId();
        int requestId = command.getRequestId();
        // Commands that are not DeviceChannelCommandDTO get channel 0; only the cases that call
        // checkChannel ever validate it.
        int channelIndex = command instanceof DeviceChannelCommandDTO ? ((DeviceChannelCommandDTO) command).getChannelIndex() : 0;
        switch (command.getCommandType()) {
        case DEVICE_EXCLUDE:
            deviceSubcommandHandler.handleExcludeCommand(callerId, requestId, accessPoint, device,
                    ((DeviceExclusionCommandDTO) command).isSendRequest());
            break;
        case DEVICE_VALUE_SET:
            // Checking first means the set handler never receives a channel index the device
            // lacks; channel 5 on a device without channel 5 yields INVALID_CHANNEL.
            checkChannel(device, channelIndex);
            deviceSubcommandHandler.handleSetValueCommand(callerId, requestId, accessPoint, device, channelIndex,
                    ((DeviceChannelValuesCommandDTO) command).getValues());
            break;
        case DEVICE_VALUE_SET_DEVIANT_ADDRESS:
            checkChannel(device, channelIndex);
            deviceSubcommandHandler.handleSetValueCommand(callerId, requestId, accessPoint, device, channelIndex,
                    ((DeviceChannelValuesCommandDTO) command).getValues(),
                    ((DeviceChannelValuesDeviantAddressCommandDTO) command).getDeviantAddress());
            break;
        case DEVICE_VALUE_GET:
            checkChannel(device, channelIndex);
            deviceSubcommandHandler.handleGetValueCommand(callerId, requestId, accessPoint, device, channelIndex);
            break;
        case DEVICE_VALUE_ASK:
            checkChannel(device, channelIndex);
            deviceSubcommandHandler.handleAskValueCommand(callerId, requestId, accessPoint, device, channelIndex);
            break;
        // Service parameters and the routing table are asked for the whole device, so no channel
        // is checked.
        case DEVICE_SERVICE_ASK:
            deviceSubcommandHandler.handleAskServiceParameterCommand(callerId, requestId, accessPoint, device);
            break;
        case ROUTING_TABLE_ASK:
            deviceSubcommandHandler.handleAskRoutingTableCommand(callerId, requestId, accessPoint, device);
            break;
        case DEVICE_CONFIG_SET:
            checkChannel(device, channelIndex);
            deviceSubcommandHandler.handleSetConfigCommand(callerId, requestId, accessPoint, device, channelIndex,
                    ((DeviceChannelValuesCommandDTO) command).getValues());
            break;
        case DEVICE_CONFIG_GET:
            checkChannel(device, channelIndex);
            deviceSubcommandHandler.handleGetConfigCommand(callerId, requestId, accessPoint, device, channelIndex);
            break;
        case DEVICE_CONFIG_ASK:
            checkChannel(device, channelIndex);
            deviceSubcommandHandler.handleAskConfigCommand(callerId, requestId, accessPoint, device, channelIndex);
            break;
        case DEVICE_CONFIG_RESTORE:
            // -1 stands for the whole device and skips the check; any other index must exist. For
            // example, -1 passes straight through, while 2 on a device without channel 2 yields
            // INVALID_CHANNEL.
            if (channelIndex != -1) {
                checkChannel(device, channelIndex);
            }
            deviceSubcommandHandler.handleRestoreConfigCommand(callerId, requestId, accessPoint, device, channelIndex);
            break;
        case DEVICE_CONFIG_CLONE:
            if (channelIndex != -1) {
                checkChannel(device, channelIndex);
            }
            // The clone partner is resolved after the channel check, so an unknown partner id
            // yields UNKNOWN_DEVICE only once the channel is valid.
            deviceSubcommandHandler.handleCloneConfigCommand(callerId, requestId, accessPoint, device, channelIndex,
                    getDevice(accessPoint, ((LinkCommandDTO) command).getLinkPartnerId()));
            break;
        case DEVICE_DO_UPDATE:
            deviceSubcommandHandler.handleDoUpdateDeviceCommand(callerId, requestId, accessPoint, device);
            break;
        case DEVICE_DO_UPDATE_CANCEL_PENDING:
            deviceSubcommandHandler.handleDoUpdateCancelPendingDeviceCommand(callerId, requestId, accessPoint, device);
            break;
        case DEVICE_LISTENER_MODE_UPDATE:
            deviceSubcommandHandler.handleUpdateListenerModeDeviceCommand(callerId, requestId, accessPoint, device);
            break;
        default:
            // Device-category types without a case here come back to handleCommand as
            // RESPONSE_NAK.
            throw new CommandException(BackendNotificationType.RESPONSE_NAK);
        }
    }

    private void handleLinkCommand(DeviceChannelCommandDTO command) throws CommandException, DeviceNotFoundException,
            WrongAccessPointException, ParameterNotFoundException, MissingNonOptionalParameterException,
            ConversionException, InvalidEnumValueException, InvalidParameterLengthException {
        // Resolution runs in the order access point, device, source channel, partner device,
        // partner channel, and the first failure decides the notification.
        ShareableHMIPAccessPoint accessPoint = getAccessPoint(command);
        IDevice device = getDevice(accessPoint, command.getDeviceId());
        String callerId = command.getCallerId();
        int requestId = command.getRequestId();
        int channelIndex = command.getChannelIndex();
        checkChannel(device, channelIndex);
        // A DeviceChannelCommandDTO without partner fields gets a null partner id and partner
        // channel 0.
        String partnerId = command instanceof LinkCommandDTO ? ((LinkCommandDTO) command).getLinkPartnerId() : null;
        int partnerChannelIndex = command instanceof LinkCommandDTO ? ((LinkCommandDTO) command).getLinkPartnerChannelIndex() : 0;
        // The literal "CENTRAL_DEVICE" marks the central unit as partner. It is never looked up as
        // a device, and its channel index is never checked.
        boolean central = "CENTRAL_DEVICE".equals(partnerId);
        // With a null id or the central marker, partner stays null; any other id must resolve, or
        // the command fails as UNKNOWN_DEVICE.
        IDevice partner = partnerId == null || central ? null : getDevice(accessPoint, partnerId);
        if (partner != null) {
            checkChannel(partner, partnerChannelIndex);
        }
        switch (command.getCommandType()) {
        case LINK_CREATE:
            // A central link passes only the partner channel index, because there is no partner
            // IDevice.
            if (central) {
                linkSubcommandHandler.handleCreateCentralDeviceLinkCommand(callerId, requestId, accessPoint, device,
                        channelIndex, partnerChannelIndex);
            } else {
                linkSubcommandHandler.handleCreateLinkCommand(callerId, requestId, accessPoint, device, channelIndex,
                        partner, partnerChannelIndex);
            }
            break;
        case LINK_REMOVE:
            if (central) {
                linkSubcommandHandler.handleRemoveCentralDeviceLinkCommand(callerId, requestId, accessPoint, device,
                        channelIndex, partnerChannelIndex);
            } else {
                linkSubcommandHandler.handleRemoveLinkCommand(callerId, requestId, accessPoint, device, channelIndex,
                        partner, partnerChannelIndex);
            }
            break;
        // Listing and asking ignore the partner, but a partner given in the command has already
        // been validated above.
        case LINKS_GET:
            linkSubcommandHandler.handleGetLinksCommand(callerId, requestId, accessPoint, device, channelIndex);
            break;
        case LINKS_ASK:
            linkSubcommandHandler.handleAskLinksCommand(callerId, requestId, accessPoint, device, channelIndex);
            break;
        case LINK_CONFIG_SET:
            // Link configuration is only set on a link that exists. A null partner (central or
            // absent) yields INVALID_CHANNEL. Otherwise the partner entry for the id and channel
            // on the source channel is searched in its link partner list, and an index of -1 also
            // yields INVALID_CHANNEL.
            if (partner == null || device.getChannel(channelIndex).getLinkPartners()
                    .indexOf(device.getChannel(channelIndex).getLinkPartner(partnerId, partnerChannelIndex)) == -1) {
                throw new CommandException(BackendNotificationType.INVALID_CHANNEL);
            }
            linkSubcommandHandler.handleSetLinkConfigCommand(callerId, requestId, accessPoint, device, channelIndex,
                    partner, partnerChannelIndex, ((LinkValuesCommandDTO) command).getValues());
            break;
        case LINK_CONFIG_GET:
            // Get and ask receive the raw partner id, so "CENTRAL_DEVICE" reaches the handler as a
            // string instead of a device.
            linkSubcommandHandler.handleGetLinkConfigCommand(callerId, requestId, accessPoint, device, channelIndex,
                    partnerId, partnerChannelIndex);
            break;
        case LINK_CONFIG_ASK:
            linkSubcommandHandler.handleAskLinkConfigCommand(callerId, requestId, accessPoint, device, channelIndex,
                    partnerId, partnerChannelIndex);
            break;
        default:
            throw new CommandException(BackendNotificationType.RESPONSE_NAK);
        }
    }

    /**
     * The access points are read from a Vert.x local map shared within this Vert.x instance and
     * keyed by access point id; a missing entry becomes UNKNOWN_ACCESS_POINT.
     */
    private ShareableHMIPAccessPoint getAccessPoint(AccessPointCommandDTO command) throws CommandException {
        ShareableHMIPAccessPoint accessPoint = vertx.sharedData()
                .<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(command.getAccessPointId());
        if (accessPoint == null) {
            throw new CommandException(BackendNotificationType.UNKNOWN_ACCESS_POINT);
        }
        return accessPoint;
    }

    private IDevice getDevice(ShareableHMIPAccessPoint accessPoint, String deviceId)
            throws DeviceNotFoundException, WrongAccessPointException {
        // The device handler may itself throw WrongAccessPointException when the device belongs to
        // another access point; a null result is turned into DeviceNotFoundException carrying the
        // requested id.
        IDevice device = deviceSubcommandHandler.getDevice(accessPoint, deviceId);
        if (device == null) {
            throw new DeviceNotFoundException(deviceId);
        }
        return device;
    }

    private static void checkChannel(IDevice device, int channelIndex) throws CommandException {
        // This relies on getChannel returning null for an index the device does not have, which
        // turns that case into INVALID_CHANNEL.
        if (device.getChannel(channelIndex) == null) {
            throw new CommandException(BackendNotificationType.INVALID_CHANNEL);
        }
    }

    private void notify(String accessPointId, ICommandDTO command, BackendNotificationType notificationType) {
        // publish delivers to every consumer of the notification address instead of replying to
        // the sender, so receivers match the caller and request id to their own command.
        vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(accessPointId,
                command.getCallerId(), command.getRequestId(), notificationType).toJson());
    }

    private void notifyParameter(ICommandDTO command, BackendNotificationType notificationType, String parameterName) {
        // The cast supplies the device id and channel index for the reply; the access point id
        // here comes from the command itself, not from the value handleCommand computed.
        DeviceChannelCommandDTO channelCommand = (DeviceChannelCommandDTO) command;
        vertx.eventBus().publish("backend.notification.hmip", new DeviceChannelParameterNotificationDTO(
                channelCommand.getAccessPointId(), channelCommand.getDeviceId(), channelCommand.getChannelIndex(),
                command.getCallerId(), command.getRequestId(), notificationType, parameterName).toJson());
    }

    /** A command that cannot be carried out, with the notification that says why. */
    private static class CommandException extends Exception {
        /**
         * Exception is Serializable, so a fixed serialVersionUID is declared.
         */
        private static final long serialVersionUID = 1L;

        /**
         * handleCommand reads this field directly to choose the notification to publish.
         */
        private final BackendNotificationType notificationType;

        CommandException(BackendNotificationType notificationType) {
            // The enum name becomes the exception message, so a logged CommandException shows its
            // notification type.
            super(notificationType.name());
            this.notificationType = notificationType;
        }
    }
}
