/*
 * Coordinates device-level backend subcommands for one HmIP access point, including exclusion,
 * value and configuration access, config restore and clone, firmware update start or cancel, and
 * listener-mode changes. Each handler either answers at once with a backend notification or hands
 * the work on. Work goes on in one of three ways: queued as a Transaction on the access point's
 * TransactionManager (started only when addTransaction returns true), sent as persistence commands
 * whose asynchronous replies are processed by dedicated response handlers, or forwarded to another
 * subsystem over the Vert.x event bus. Link edits change LinkPartner objects held by the in-memory
 * devices, then persist the device and announce the new configuration-pending state.
 */
package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.SmokeDetectorEvent;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.backend.MissingNonOptionalParameterException;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.backend.WrongAccessPointException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.otau.authorization.SmokeDetectorUpdateDoAuthorizationHandler;
import de.eq3.cbcs.server.core.vertx.CyclicSmokeDetectorAwakening;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUCommandType;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUGenericDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.IPersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicCommandDTO;
import de.eq3.cbcs.server.core.vertx.handler.GetConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.RestoreConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.RestoreLinkConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.SendPendingConfigurationResponseHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the device related backend subcommands.
 */
public class DeviceSubcommandHandler extends AbstractSubcommandHandler {

    /**
     * One static logger serves all handler instances.
     */
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceSubcommandHandler.class);

    /**
     * Constructor.
     *
     * @param vertx Vertx instance
     */
    public DeviceSubcommandHandler(final Vertx vertx) {
        // The base class keeps this Vert.x instance; the handlers below use it for the event bus
        // and shared data.
        super(vertx);
    }

    /**
     * Handles the device exclusion..
     *
     * @param callerID            caller ID
     * @param requestID           request ID
     * @param accessPoint         Access Point to use
     * @param device              The device to exclude
     * @param sendExclusionRequest send an exclusion request
     * @throws InvalidParameterLengthException
     */
    public void handleExcludeCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IDevice device, boolean sendExclusionRequest)
            throws InvalidParameterLengthException {
        // Vert.x shared local map of known devices keyed by device ID; used below to find the
        // partner device behind each link.
        LocalMap<String, IDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        TransactionManager transactionManager = accessPoint.getTransactionManager();
        // The state is set before the save command so that the persisted record already carries
        // TO_BE_EXCLUDED, even if the device is deleted later in this method.
        device.setInclusionState(InclusionState.TO_BE_EXCLUDED);
        // persist change
        PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID());
        sendPersistenceCommandObject(commandDTO.toJson());
        // A reachable device always gets an exclude transaction, whatever sendExclusionRequest
        // says. For an unreachable device the flag decides between only reporting a pending
        // transmission and queueing the transaction anyway.
        if (device.isReachable()) {
            Transaction transaction = TransactionTaskFactory.createExcludeTransaction(vertx, accessPoint,
                    device, sendExclusionRequest, callerID, requestID);
            // addTransaction's boolean result gates startTransaction, so the access point is
            // started only when the manager reports the transaction as accepted.
            if (transactionManager.addTransaction(transaction)) {
                startTransaction(accessPoint);
            }

        } else {
            // Unreachable device with an exclusion request wanted: no transaction is queued here
            // and the caller is told the transmission is pending.
            if (sendExclusionRequest == true) {
                sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID,
                        requestID, BackendNotificationType.TRANSMISSION_PENDING));
            } else {
                // Unreachable device without an exclusion request: the exclude transaction is
                // still queued, because no radio request is required in this case.
                Transaction transaction = TransactionTaskFactory.createExcludeTransaction(vertx, accessPoint,
                        device, sendExclusionRequest, callerID, requestID);
                if (transactionManager.addTransaction(transaction)) {
                    startTransaction(accessPoint);
                }

            }
        }
        // Link cleanup runs after every branch above. It walks channels by list position, so the
        // loop index doubles as the channel index used in the partner-side entries.
        List<IChannel> channels = device.getChannelList();
        // remove all device links
        for (int channelIndex = 0; channelIndex < channels.size(); channelIndex++) {
            IChannel channel = channels.get(channelIndex);
            // Describes this device's channel as partner devices see it, marked TO_BE_REMOVED. The
            // same object serves as the indexOf search key (so LinkPartner equality decides the
            // match) and as the replacement stored in each partner's list.
            LinkPartner excludedLinkPartner = new LinkPartner(device.getID(), channelIndex, device.getAddress());
            excludedLinkPartner.setState(LinkState.TO_BE_REMOVED);
            for (LinkPartner linkPartner : channel.getLinkPartners()) {
                // dont remove central link here
                if (linkPartner.isCentralDeviceLink() != true && !linkPartner.getLinkPartnerID().equals(device.getID())) {

                    // Only non-central links to other devices reach here. Central links and
                    // self-links are left for the exclusion transaction itself. A partner ID
                    // missing from the shared map is skipped silently.
                    IDevice secondDevice = deviceMap.get(linkPartner.getLinkPartnerID());

                    if (secondDevice != null) {
                        IChannel linkPartnerChannel = secondDevice.getChannel(linkPartner.getChannelIndex());
                        // -1 means the partner channel holds no matching back-link. The partner is
                        // then skipped entirely: no pending flag, notification, persistence or
                        // removal transaction.
                        int index = linkPartnerChannel.getLinkPartners().indexOf(excludedLinkPartner);
                        if (index == -1) {
                            continue;
                        }

                        // Replacing the entry in place keeps the partner's list order and turns
                        // its back-link into TO_BE_REMOVED.
                        linkPartnerChannel.getLinkPartners().set(index, excludedLinkPartner);
                        // Recomputes the partner's link-config-pending state from its links, so
                        // the notification below reports the new value.
                        secondDevice.updateLinkConfigPending();
                        // Unsolicited event: caller "event" and request ID -1, carrying the
                        // partner's aggregated pending flag rather than this request's IDs.
                        DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
                                accessPoint.getID(), secondDevice.getID(), "event", -1,
                                BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
                                secondDevice.isAnyConfigurationTransmissionPending());

                        sendBackendResponseObject(configPendingDTO.toJson());

                        // Two-argument variant; unlike the other call sites, it does not pass the
                        // Notify.Channel.Status.* properties.
                        VertxNotificationUtil.createAndSendConfigPending(vertx, secondDevice);
                        // The partner is saved with its TO_BE_REMOVED back-link. An unreachable
                        // partner keeps that state persisted so the removal can be sent later.
                        commandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
                                secondDevice.getID());
                        sendPersistenceCommandObject(commandDTO.toJson());

                        // A removal transaction is queued only for reachable partners. It is keyed
                        // by the partner's channel and carries the excluded device's entry as the
                        // link to drop.
                        if (secondDevice.isReachable()) {
                            Transaction transaction = TransactionTaskFactory.createRemoveLinkTransaction(vertx,
                                    accessPoint, secondDevice, linkPartner.getChannelIndex(),
                                    excludedLinkPartner, callerID, requestID);
                            if (transactionManager.addTransaction(transaction)) {
                                startTransaction(accessPoint);
                            }
                        }
                    }
                }
            }
        }

        // Without an exclusion request the device record is deleted at once, and the
        // TO_BE_EXCLUDED save above is superseded.
        if (sendExclusionRequest == false) {
            commandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE,
                    device.getID());
            sendPersistenceCommandObject(commandDTO.toJson());

            // Although marked as an "event", the DEVICE_EXCLUDED notification carries the original
            // requestID, so the requester can correlate it.
            DeviceNotificationDTO notification = new DeviceNotificationDTO(accessPoint.getID(), device.getID(),
                    "event", requestID, BackendNotificationType.DEVICE_EXCLUDED);
            sendBackendResponseObject(notification.toJson());

        }
    }

    /**
     * Handles the set value command.
     *
     * @param callerID     caller ID
     * @param requestID    request ID
     * @param accessPoint  Access Point to use
     * @param device       The device on which to set the value
     * @param channelIndex channel index
     * @param parameters   Parameters to set
     * @throws ParameterNotFoundException
     * @throws ConversionException
     * @throws InvalidParameterLengthException
     * @throws InvalidEnumValueException
     * @throws MissingNonOptionalParameterException
     */
    public void handleSetValueCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IDevice device,
            int channelIndex, Map<String, Object> parameters)
            throws ParameterNotFoundException, ConversionException, InvalidParameterLengthException,
            InvalidEnumValueException, MissingNonOptionalParameterException {
        // Both set-value overloads follow the same pattern: build a direct-execution transaction,
        // acknowledge at once if it has no tasks, otherwise queue it.
        TransactionManager transactionManager = accessPoint.getTransactionManager();

        // channelIndex is narrowed to byte, so values above 127 wrap (200 becomes -56). The
        // trailing null selects the factory variant without a deviant address.
        Transaction transaction = TransactionTaskFactory.createDirectExecutionTransaction(device, accessPoint,
                (byte) channelIndex, parameters, callerID, requestID, null);
        // Zero tasks means the factory produced nothing to transmit for these parameters. The
        // caller receives RESPONSE_ACK directly, and no transaction is queued or started.
        if (transaction.getTransactionTaskList().size() == 0) {
            logger.debug("AP {}: Set value transaction has no tasks, parameters: {}", accessPoint.getID(),
                    parameters.toString());

            DeviceChannelNotificationDTO notification = new DeviceChannelNotificationDTO(
                    accessPoint.getID(), device.getID(), channelIndex, callerID, requestID,
                    BackendNotificationType.RESPONSE_ACK);

            sendBackendResponseObject(notification.toJson());
        } else {
            logger.trace("AP {}: Set value for address {} transaction ID {}", accessPoint.getID(),
                    device.getAddress(), transaction.getTransactionID());

            // Accepted transactions are started; the final reply to the caller comes from the
            // transaction's processing rather than from this method.
            if (transactionManager.addTransaction(transaction)) {
                startTransaction(accessPoint);
            }
        }
    }

    /**
     * Handles the set value command using a different address.
     *
     * @param callerID      caller ID
     * @param requestID     request ID
     * @param accessPoint   Access Point to use
     * @param device        The device on which to set the value
     * @param channelIndex  channel index
     * @param parameters    Parameters to set
     * @param deviantAddress address to use instead of the device address
     * @throws ParameterNotFoundException
     * @throws ConversionException
     * @throws InvalidParameterLengthException
     * @throws InvalidEnumValueException
     * @throws MissingNonOptionalParameterException
     */
    public void handleSetValueCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IDevice device,
            int channelIndex, Map<String, Object> parameters, String deviantAddress)
            throws ParameterNotFoundException, ConversionException, InvalidParameterLengthException,
            InvalidEnumValueException, MissingNonOptionalParameterException {
        // Same flow as the other overload, except that the frame is addressed to deviantAddress
        // and queued with MULTICAST_LISTENER priority.
        TransactionManager transactionManager = accessPoint.getTransactionManager();

        // Both the alternate address and the priority are handed to the factory. The device still
        // supplies the parameter descriptions for channelIndex, which is narrowed to byte here
        // too.
        Transaction transaction = TransactionTaskFactory.createDirectExecutionTransaction(device, accessPoint,
                (byte) channelIndex, parameters, callerID, requestID, deviantAddress,
                TransactionPriority.MULTICAST_LISTENER);
        // An empty task list is acknowledged immediately with the device's own ID, not the deviant
        // address.
        if (transaction.getTransactionTaskList().size() == 0) {
            logger.debug("AP {}: Set value transaction has no tasks, parameters: {}", accessPoint.getID(),
                    parameters.toString());

            DeviceChannelNotificationDTO notification = new DeviceChannelNotificationDTO(
                    accessPoint.getID(), device.getID(), channelIndex, callerID, requestID,
                    BackendNotificationType.RESPONSE_ACK);

            sendBackendResponseObject(notification.toJson());
        } else {
            // Logs the deviant address the frame goes to, not the device's own address.
            logger.trace("AP {}: Set value for address {} transaction ID {}", accessPoint.getID(), deviantAddress,
                    transaction.getTransactionID());

            if (transactionManager.addTransaction(transaction)) {
                startTransaction(accessPoint);
            }
        }
    }

    /**
     * Handles the get value command.
     *
     * @param callerID     caller ID
     * @param requestID    request ID
     * @param accessPoint  Access point to use
     * @param device       The device on which to get the value
     * @param channelIndex channel index
     */
    public void handleGetValueCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IDevice device,
            int channelIndex) {
        // Answers from the values cached on the channel; no radio request is made, so results can
        // be stale.
        HashMap<String, Object> deviceValues = new HashMap<String, Object>();
        IChannel channel = device.getChannel(channelIndex);

        // Channel types without a state description produce an empty map instead of an error.
        StateDescription stateDescription = channel.getChannelDescription().getChannelTypeDescription()
                .getStateDescription();

        if (stateDescription != null) {
            for (StateParameter stateParameter : stateDescription.getParameters()) {
                IParameterValue value = channel.getParameterValue(stateParameter.getName());
                // State parameters with no cached value are left out of the map rather than sent
                // as null.
                if (value != null) {
                    // store currently cached values
                    deviceValues.put(stateParameter.getName(), value.getValue());

                }
            }
        }

        // Always answers with RESPONSE_STATUS_DATA, possibly with an empty map.
        DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(),
                device.getID(), channelIndex, callerID, requestID, BackendNotificationType.RESPONSE_STATUS_DATA,
                deviceValues);
        sendBackendResponseObject(notification.toJson());
    }

    /**
     * Handles the ask value command.
     *
     * @param callerId    caller ID
     * @param requestId   request ID
     * @param accessPoint Access Point to use
     * @param device      The DEvice to inspect
     * @param channelIndex channel index to ask
     */
    public void handleAskValueCommand(String callerId, int requestId, ShareableHMIPAccessPoint accessPoint,
            IDevice device, int channelIndex) {
        // Unlike get value, this queues a status request transaction to the device; the answer
        // arrives through the transaction's own handling.
        TransactionManager transactionManager = accessPoint.getTransactionManager();
        // The factory takes callerId and requestId before channelIndex, an argument order unlike
        // the other factory calls here.
        Transaction transaction = TransactionTaskFactory.createRequestStatusTransaction(device, accessPoint,
                callerId, requestId, channelIndex);
        if (transactionManager.addTransaction(transaction)) {
            startTransaction(accessPoint);
        }
    }

    /**
     * Handles the ask Service parameter command.
     *
     * @param callerID    caller ID
     * @param requestID   request ID
     * @param accessPoint Access Point to use
     * @param device      The Device to inspect
     */
    public void handleAskServiceParameterCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
            IDevice device) {
        // The device description's service description decides whether service parameters can be
        // asked for at all.
        ConfigurationDescription serviceDescription = device.getDeviceDescription().getServiceDescription();

        // A device type with zero service parameters is answered with UNKNOWN_PARAMETER, and no
        // transaction is created.
        if (serviceDescription.getParameters().size() == 0) {
            AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), callerID,
                    requestID, BackendNotificationType.UNKNOWN_PARAMETER);
            sendBackendResponseObject(notification.toJson());
        } else {
            TransactionManager transactionManager = accessPoint.getTransactionManager();
            Transaction transaction = TransactionTaskFactory.createRequestServiceParameterTransaction(device,
                    accessPoint, callerID, requestID);
            if (transactionManager.addTransaction(transaction)) {
                startTransaction(accessPoint);
            }
        }
    }

    /**
     * Handles the ask routing table command.
     *
     * @param callerID    caller ID
     * @param requestID   request ID
     * @param accessPoint Access POint to use
     * @param device      The Device to interogate
     */
    public void handleAskRoutingTableCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
            IDevice device) {
        // Routing-table support is probed through channel 0: a device whose channel 0 lacks the
        // ROUTER_MODULE_ENABLED configuration parameter is treated as the wrong device type.
        ConfigurationParameter routerModuleParameter = device.getChannel(0)
                .getConfigurationParameter("ROUTER_MODULE_ENABLED");

        // No router parameter found, so the reply is INVALID_DEVICE_TYPE and no request goes to
        // the device.
        if (routerModuleParameter == null) {
            AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), callerID,
                    requestID, BackendNotificationType.INVALID_DEVICE_TYPE);
            sendBackendResponseObject(notification.toJson());
        } else {
            TransactionManager transactionManager = accessPoint.getTransactionManager();
            Transaction transaction = TransactionTaskFactory.createRequestRoutingTableTransaction(device,
                    accessPoint, callerID, requestID);
            if (transactionManager.addTransaction(transaction)) {
                startTransaction(accessPoint);
            }
        }
    }

    /**
     * Handles the set config command.
     *
     * @param callerID     caller ID
     * @param requestID    request ID
     * @param accessPoint  Access Point to use
     * @param device       The device on which to set the configuration
     * @param channelIndex channel index
     * @param parameters   parameters to set
     * @throws ParameterNotFoundException
     * @throws ConversionException
     */
    public void handleSetConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
            IDevice device, int channelIndex, Map<String, Object> parameters)
            throws ParameterNotFoundException, ConversionException {
        // set the config pending flag
        device.setDeviceConfigPending(true);

        // The pending flag is set before this notification, so
        // isAnyConfigurationTransmissionPending already includes the new change.
        DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
                accessPoint.getID(), device.getID(), "event", -1,
                BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
                device.isAnyConfigurationTransmissionPending());
        sendBackendResponseObject(configPendingDTO.toJson());

        // parseBoolean yields true only for a case-insensitive "true"; any other property value
        // counts as false. The defaults are true for atomic and false for transaction
        // notifications.
        Boolean notifyChannelStatusAtomic = Boolean
                .parseBoolean(ServiceProperties.get("Notify.Channel.Status.Atomic", "true"));
        Boolean notifyChannelStatusTransaction = Boolean.parseBoolean(
                ServiceProperties.get("Notify.Channel.Status.Transaction", "false"));

        // Publishes the device's config-pending state, using the two notification switches read
        // just above.
        VertxNotificationUtil.createAndSendConfigPending(vertx, device, notifyChannelStatusAtomic,
                notifyChannelStatusTransaction);


        // The new parameters are stored as pending configuration for this channel first; the
        // device is served from that stored pending set, not from the map directly.
        PersistenceDeviceChannelValuesCommandDTO commandDTO = new PersistenceDeviceChannelValuesCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION, device.getID(),
                channelIndex, parameters);
        // The next step is nested in the save's reply callback so the pending configuration is
        // read back only after the save has been answered.
        sendPersistenceCommandObject(commandDTO.toJson(), new Handler<AsyncResult<Message<JsonObject>>>() {

            @Override
            public void handle(AsyncResult<Message<JsonObject>> event) {
                // The callback runs once the reply (successful or failed) is delivered; only
                // reachability decides what happens next.
                if (device.isReachable()) {
                    PersistenceDeviceChannelCommandDTO commandDTO = new PersistenceDeviceChannelCommandDTO(
                            PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION,
                            device.getID(), channelIndex);
                    // load the pending config and send it to the device
                    sendPersistenceCommandObject(commandDTO.toJson(),
                            new SendPendingConfigurationResponseHandler(vertx, channelIndex, device,
                                    accessPoint, callerID, requestID));
                } else {
                    // Unreachable device: the configuration stays pending in persistence and the
                    // caller is told the transmission is pending.
                    sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(),
                            callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING));
                }
            }
        });

    }

    /**
     * Handles the get config command.
     *
     * @param callerID     caller ID
     * @param requestID    request ID
     * @param accessPoint  Access Point to use
     * @param device       the device on which to get the configuration
     * @param channelIndex channel index
     */
    public void handleGetConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
            IDevice device, int channelIndex) {
        // Reads the stored configuration from persistence only; the device itself is not queried.
        PersistenceDeviceChannelCommandDTO commandDTO = new PersistenceDeviceChannelCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, device.getID(), channelIndex);
        GetConfigurationResponseHandler responseHandler = new GetConfigurationResponseHandler(vertx,
                accessPoint.getID(), device.getID(), channelIndex, callerID, requestID);
        // Sent straight to the "persistence.hmip" address; GetConfigurationResponseHandler turns
        // the reply into the backend response.
        vertx.eventBus().send("persistence.hmip", commandDTO.toJson(), responseHandler);
    }

    /**
     * Handles the ask config command.
     *
     * @param callerID     caller ID
     * @param requestID    request ID
     * @param accessPoint  Access Point to use
     * @param device       the device on which to ask the configuration
     * @param channelIndex channel index
     */
    public void handleAskConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
            IDevice device, int channelIndex) {
        // Configuration reading from the device is delegated to the transaction subsystem as a
        // START_CONFIG dynamic command.
        TransactionSubsystemDynamicCommandDTO commandDTO = new TransactionSubsystemDynamicCommandDTO(
                accessPoint.getID(), device.getID(),
                TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_START_CONFIG, callerID,
                requestID, channelIndex);
        // Fire-and-forget: no reply handler is attached, so any response to the caller must come
        // from the transaction subsystem.
        vertx.eventBus().send("transaction.subsystem", commandDTO.toJson());
    }

    /**
     * Handles the restore config command.
     *
     * @param callerID     caller ID
     * @param requestID    request ID
     * @param accessPoint  Access Point to use
     * @param device       the device on which to restore the configuration
     * @param channelIndex channel index
     * @throws InvalidParameterLengthException
     * @throws DeviceNotFoundException
     * @throws WrongAccessPointException
     */
    public void handleRestoreConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
            IDevice device, int channelIndex) throws InvalidParameterLengthException, DeviceNotFoundException,
            WrongAccessPointException {
        // channelIndex -1 means restore every channel. For example, a device with 3 channels
        // restores indices 0, 1 and 2.
        if (channelIndex == -1) {
            // restore all channels
            for (int i = 0; i < device.getChannelList().size(); i++) {
                // Full-device restores pass deltaToDefault true to every channel.
                handleRestoreChannelConfigCommand(callerID, requestID, accessPoint, device, i, true);
            }
        } else {
            // A single-channel restore passes deltaToDefault false.
            handleRestoreChannelConfigCommand(callerID, requestID, accessPoint, device, channelIndex, false);
        }
    }

    /**
     * Restores one channel in three steps: request the stored channel configuration, re-mark the
     * channel's links so they get re-created, then request the stored configuration of each
     * surviving link. The persistence replies arrive asynchronously in the response handlers, so
     * their work can overlap the link transactions queued here.
     */
    private void handleRestoreChannelConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
            IDevice device, int channelIndex, boolean deltaToDefault)
            throws InvalidParameterLengthException, DeviceNotFoundException, WrongAccessPointException {
        // first get the config from persistence
        IPersistenceCommandDTO commandDTO = new PersistenceDeviceChannelCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, device.getID(), channelIndex);
        // when receiving the answer, store it in the transaction
        RestoreConfigurationResponseHandler configResponseHandler = new RestoreConfigurationResponseHandler(vertx,
                accessPoint, device, channelIndex, callerID, requestID, deltaToDefault);
        // Sent before any link work; RestoreConfigurationResponseHandler processes the stored
        // configuration when the reply arrives, independently of the link steps below.
        sendPersistenceCommandObject(commandDTO.toJson(), configResponseHandler);
        // The link steps use this channel's in-memory LinkPartner list.
        IChannel channel = device.getChannel(channelIndex);

        // first, set all links to be added or to be removed based on their
        // configured state

        if (channel.getLinkPartners().size() > 0) {
            // All link steps happen only when the channel has at least one link partner; a channel
            // without links gets only the configuration restore above.
            TransactionManager transactionManager = accessPoint.getTransactionManager();
            for (LinkPartner linkPartner : channel.getLinkPartners()) {
                // State mapping: TO_BE_REMOVED stays as is, TO_BE_CONFIGURED and
                // TO_BE_ADDED_AND_CONFIGURED become TO_BE_ADDED_AND_CONFIGURED, and every other
                // state (for example ESTABLISHED) becomes TO_BE_ADDED. After this loop each link
                // is in one of these three states.
                if (linkPartner.getState() == LinkState.TO_BE_REMOVED) {
                    // dont do anything, as currently to be removed
                } else if (linkPartner.getState() == LinkState.TO_BE_CONFIGURED
                        || linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED) {
                    linkPartner.setState(LinkState.TO_BE_ADDED_AND_CONFIGURED);
                } else {
                    linkPartner.setState(LinkState.TO_BE_ADDED);
                }
            }

            // Recomputes the device's link-pending flag from the states just rewritten, before the
            // notification reads it.
            device.updateLinkConfigPending();

            DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
                    accessPoint.getID(), device.getID(), "event", -1,
                    BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
                    device.isAnyConfigurationTransmissionPending());
            sendBackendResponseObject(configPendingDTO.toJson());

            // Same property switches and defaults as in handleSetConfigCommand.
            Boolean notifyChannelStatusAtomic = Boolean
                    .parseBoolean(ServiceProperties.get("Notify.Channel.Status.Atomic", "true"));
            Boolean notifyChannelStatusTransaction = Boolean.parseBoolean(
                    ServiceProperties.get("Notify.Channel.Status.Transaction", "false"));

            VertxNotificationUtil.createAndSendConfigPending(vertx, device, notifyChannelStatusAtomic,
                    notifyChannelStatusTransaction);

            // The device is saved with its rewritten link states, so the pending link work
            // survives a restart while the device is unreachable.
            commandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
                    device.getID());
            sendPersistenceCommandObject(commandDTO.toJson());

            // open transactions accordingly
            if (device.isReachable()) {
                // Transactions are queued only for a reachable device; otherwise the states stay
                // persisted as pending.
                for (LinkPartner linkPartner : channel.getLinkPartners()) {
                    if (linkPartner.getState() == LinkState.TO_BE_REMOVED) {
                        // Links already marked TO_BE_REMOVED get a removal transaction instead of
                        // being restored.
                        Transaction transaction = TransactionTaskFactory.createRemoveLinkTransaction(vertx,
                                accessPoint, device, channelIndex, linkPartner, callerID, requestID);
                        if (transactionManager.addTransaction(transaction)) {
                            startTransaction(accessPoint);
                        }
                    } else if (linkPartner.getState() == LinkState.TO_BE_ADDED
                            || linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED) {
                        // Central links need no partner device lookup, so the transaction is built
                        // from the two channel indices and the link's current state.
                        if (linkPartner.isCentralDeviceLink()) {
                            // create central device link
                            Transaction transaction = TransactionTaskFactory.createCreateCentralDeviceLinkTransaction(
                                    vertx, accessPoint, device, channelIndex,
                                    linkPartner.getChannelIndex(), callerID, requestID, linkPartner.getState());
                            if (transactionManager.addTransaction(transaction)) {
                                startTransaction(accessPoint);
                            }
                        } else {
                            // link to another device
                            IDevice secondDevice = getDevice(accessPoint,
                                    linkPartner.getLinkPartnerID());
                            // A partner ID that getDevice does not resolve to a device is skipped;
                            // no link transaction is queued for it.
                            if (secondDevice != null) {
                                Transaction transaction = TransactionTaskFactory.createCreateLinkTransaction(
                                        vertx, accessPoint, device, channelIndex, secondDevice,
                                        linkPartner.getChannelIndex(), callerID, requestID, linkPartner.getState());
                                if (transactionManager.addTransaction(transaction)) {
                                    startTransaction(accessPoint);
                                }
                            }
                        }
                    }
                }

            }

            // The link configuration restore runs even for an unreachable device. It covers every
            // link not marked TO_BE_REMOVED.
            for (LinkPartner linkPartner : channel.getLinkPartners()) {
                if (linkPartner.getState() != LinkState.TO_BE_REMOVED) {
                    // now link should exist on remote device
                    // restore link configuration
                    // check first if the linked device exists
                    boolean valid = false;
                    // A central link is always restorable; a device link is restorable only when
                    // its partner device can be found.
                    if (linkPartner.isCentralDeviceLink()) {
                        valid = true;
                    } else {
                        IDevice linkPartnerDevice = getDevice(accessPoint,
                                linkPartner.getLinkPartnerID());
                        if (linkPartnerDevice != null) {
                            valid = true;
                        }
                    }
                    if (valid) {
                        // The stored link configuration is keyed by this device, channel, partner
                        // ID and partner channel.
                        commandDTO = new PersistenceDeviceLinkCommandDTO(
                                PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_LINK, device.getID(),
                                channelIndex, linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex());
                        RestoreLinkConfigurationResponseHandler linkConfigResponseHandler = new RestoreLinkConfigurationResponseHandler(
                                vertx, accessPoint, device, channelIndex, linkPartner, callerID, requestID,
                                deltaToDefault);
                        sendPersistenceCommandObject(commandDTO.toJson(), linkConfigResponseHandler);
                    }

                }
            }
        }
    }

    /**
     * Handles the clone config command.
     *
     * @param callerID      caller ID
     * @param requestID     request ID
     * @param accessPoint   Access Point to use
     * @param sourceDevice  Source device
     * @param targetDevice  Target device
     * @param channelIndex channel index
     * @throws InvalidParameterLengthException
     * @throws DeviceNotFoundException
     * @throws WrongAccessPointException
     */
    public void handleCloneConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
            IDevice sourceDevice, int channelIndex, IDevice targetDevice)
            throws InvalidParameterLengthException, DeviceNotFoundException,
            WrongAccessPointException {
        // Cloning requires equal device types; otherwise the caller receives INVALID_DEVICE_TYPE
        // and nothing is loaded.
        if (sourceDevice.getDeviceType().equals(targetDevice.getDeviceType())) {
            // -1 clones every channel, counted from the source device's channel list, with
            // deltaToDefault true; a single channel uses false.
            if (channelIndex == -1) {
                // clone all channels
                for (int i = 0; i < sourceDevice.getChannelList().size(); i++) {
                    // Each call loads the source channel's data and applies it to the same channel
                    // index on the target.
                    handleCloneChannelConfigCommand(callerID, requestID, accessPoint, sourceDevice, targetDevice, i,
                            true);
                }
            } else {
                handleCloneChannelConfigCommand(callerID, requestID, accessPoint, sourceDevice, targetDevice,
                        channelIndex, false);
            }
        } else {
            // different device type, can't proceed
            logger.trace("The cloning is not allowed, the devices doesn't have the same type");
            // Answered with the access point, caller and request IDs; no device data is touched.
            sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
                    BackendNotificationType.INVALID_DEVICE_TYPE));
        }
    }

    /**
     * Copies one channel's configuration and links from source to target. The stored configuration
     * is loaded under the source ID but handed to a handler bound to the target. Links are
     * re-created by sending LINK_CREATE commands back onto the backend command address.
     */
    private void handleCloneChannelConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
            IDevice sourceDevice, IDevice targetDevice, int channelIndex, boolean deltaToDefault)
            throws InvalidParameterLengthException, DeviceNotFoundException, WrongAccessPointException {
        // first get the config from the source device
        PersistenceDeviceChannelCommandDTO persistenceCommandDTO = new PersistenceDeviceChannelCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, sourceDevice.getID(),
                channelIndex);

        // when receiving the answer, store it in the transaction
        RestoreConfigurationResponseHandler configResponseHandler = new RestoreConfigurationResponseHandler(vertx,
                accessPoint, targetDevice, channelIndex, callerID, requestID, deltaToDefault);
        // RestoreConfigurationResponseHandler receives the target device, so the source's stored
        // configuration is written to the target.
        sendPersistenceCommandObject(persistenceCommandDTO.toJson(), configResponseHandler);

        // now perform link tasks
        IChannel channel = sourceDevice.getChannel(channelIndex);

        // A source channel without links clones only the channel configuration.
        if (channel.getLinkPartners().size() > 0) {
            // create the links on the target device

            for (LinkPartner linkPartner : channel.getLinkPartners()) {
                String linkPartnerID = linkPartner.getLinkPartnerID();

                // Partner IDs are remapped so links keep their meaning on the target. With source
                // A and target B: A to A becomes B to B, A to B becomes B to A, and A to C stays B
                // to C.
                if (linkPartnerID.equals(sourceDevice.getID())) {
                    // link to itself, set the target ID
                    linkPartnerID = targetDevice.getID();
                } else if (linkPartnerID.equals(targetDevice.getID())) {
                    // link to target device, set source id
                    linkPartnerID = sourceDevice.getID();
                }

                // The partner channel index is kept; only the partner ID is remapped.
                LinkCommandDTO commandDTO = new LinkCommandDTO(accessPoint.getID(), targetDevice.getID(), channelIndex,
                        callerID, requestID, BackendCommandType.LINK_CREATE, linkPartnerID,
                        linkPartner.getChannelIndex());
                // Link creation is delegated to the "backend.command.hmip" address, to be handled
                // like a regular backend link-create command.
                vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
            }

            // Link configurations are loaded with the source device ID and the unmapped partner
            // IDs, then restored onto the target through the original LinkPartner object.
            for (LinkPartner linkPartner : channel.getLinkPartners()) {
                // restore link configuration
                persistenceCommandDTO = new PersistenceDeviceLinkCommandDTO(
                        PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_LINK, sourceDevice.getID(), channelIndex,
                        linkPartner.getLinkPartnerID(),
                        linkPartner.getChannelIndex());
                // The handler is bound to the target device and the same channel index, with the
                // same deltaToDefault as the channel configuration.
                RestoreLinkConfigurationResponseHandler linkConfigResponseHandler = new RestoreLinkConfigurationResponseHandler(
                        vertx, accessPoint, targetDevice, channelIndex, linkPartner, callerID, requestID,
                        deltaToDefault);
                sendPersistenceCommandObject(persistenceCommandDTO.toJson(), linkConfigResponseHandler);
            }
        }
    }

    /**
     * Handles the do update device command.
     *
     * @param callerID    caller ID
     * @param requestID   request ID
     * @param accessPoint Access Point to use
     * @param device      The device to do update
     */
    public void handleDoUpdateDeviceCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
            IDevice device) {

        // Set only on the paths where the start command must go to the firmware update subsystem
        // from this method.
        boolean startDoUpdate = false;
        //Special handling of old smoke detectors
        if (CyclicSmokeDetectorAwakening.isOldSmokeDetector(device)) {
            // Use channel 1 and send a smoke detector event to wake it up
            TransactionManager transactionManager = accessPoint.getTransactionManager();
            // Old smoke detectors get a wake-up frame queued before anything else, whichever
            // authorization path follows.
            try {
                Map<String, Object> parameters = new HashMap<>();
                // The event value is passed by its enum name string; the direct-execution factory
                // converts it to the frame value.
                parameters.put("SMOKE_DETECTOR_EVENT", SmokeDetectorEvent.NO_OPERATION_REPEATED.name());
                // Fixed channel 1 and caller ID "WakeUpSD", so responses to the wake-up frame are
                // not attributed to the original caller; the requestID is reused.
                Transaction transaction = TransactionTaskFactory.createDirectExecutionTransaction(device,
                        accessPoint, (byte) 1, parameters, "WakeUpSD", requestID, null);
                if (transactionManager.addTransaction(transaction)) {
                    startTransaction(accessPoint);
                }
            } catch (Exception e) {
                // Any failure while building or queueing the wake-up frame is only logged; the
                // update request still continues below.
                logger.warn("AP {}: Device {} Could not create smoke detector event frame.", accessPoint.getID(), device.getID());
            }
        }

        //Check if external OTAU authorization is switched on
        boolean isExtSdAuthorizationOn = ServiceProperties.getBool("FirmwareUpdate.BG.OTAU.Authorization.External", false);
        // Property default is false. When true, authorization happens outside this method, so the
        // start command is sent for every device type.
        if (isExtSdAuthorizationOn){
            // yes, send command immediately to firmware.update.subsystem
        	startDoUpdate = true;        	
        } else {
        	//internal authorization
        //in case of smoke detector device type, create a handler
        //to handle user interaction
        if (device.getDeviceType().getDeviceDescription().getType().equals("SD")) {
            // With internal authorization, devices of type "SD" are handed to
            // SmokeDetectorUpdateDoAuthorizationHandler and no start command is sent here; the
            // caller only receives TRANSMISSION_PENDING.
            new SmokeDetectorUpdateDoAuthorizationHandler(vertx, device).start();
            sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID,
                    requestID, BackendNotificationType.TRANSMISSION_PENDING));
        } else {
            //start firmware update for other devices
        	startDoUpdate = true;        	
        }
        }
        
        // On this path no direct reply is sent to the caller; callerID and requestID travel in the
        // command for the subsystem to answer.
        if (startDoUpdate) {
       	// send command to firmware.update.subsystem
        OTAUGenericDeviceCommandDTO command = new OTAUGenericDeviceCommandDTO(callerID, requestID,
                OTAUCommandType.FIRMWARE_UPDATE_COMMAND_START_UPDATE, accessPoint.getID(), device.getID());

        // Fire-and-forget send to "firmware.update.subsystem.command", with no reply handler.
        vertx.eventBus().send("firmware.update.subsystem.command", command.toJson());
        }
    }

    /**
     * Handles the do update cancel command.
     *
     * @param callerID    caller ID
     * @param requestID   Request ID
     * @param accessPoint Access Point to use
     * @param device      The device on which to cancel update
     */
    public void handleDoUpdateCancelPendingDeviceCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
            IDevice device) {
        // Defaults to NAK; only a device currently in DO_UPDATE_PENDING can be cancelled.
        BackendNotificationType notificationType = BackendNotificationType.RESPONSE_NAK;
        // The setter is reached through HMIPDevice, so the device must be an HMIPDevice for this
        // cast to succeed.
        if (device.getUpdateState() == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING) {
            ((HMIPDevice) device).setUpdateState(HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);

            PersistenceDeviceCommandDTO persistenceCommandDTO = new PersistenceDeviceCommandDTO(
                    PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID());
            // The READY_FOR_UPDATE state is persisted before the acknowledgement is chosen and the
            // state-change event is sent.
            sendPersistenceCommandObject(persistenceCommandDTO.toJson());
            notificationType = BackendNotificationType.RESPONSE_ACK;

            // notify the backend about the new update state
            sendBackendResponseObject(new DeviceUpdateStateNotificationDTO(accessPoint.getID(), device.getID(), "event",
                    -1, BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED, device.getUpdateState().name()).toJson());
        }
        // The guard skips building the debug message when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("handleDoUpdateCancelPendingDeviceCommand: NotificationType: {}", notificationType);
        }
        // Sent in both cases: RESPONSE_ACK after a successful cancel, RESPONSE_NAK when the device
        // was in any other update state.
        sendBackendResponseObject(
                createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, notificationType));
    }

    /**
     * Handles the update listener mode command.
     *
     * @param callerID    caller ID
     * @param requestID   Request ID
     * @param accessPoint Access Point to use
     * @param device      The device on which to update listener mode
     */
    public void handleUpdateListenerModeDeviceCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
            IDevice device) {
        // The final reply is always TRANSMISSION_PENDING, whichever transactions end up queued.
        BackendNotificationType notificationType = BackendNotificationType.TRANSMISSION_PENDING;
        TransactionManager transactionManager = accessPoint.getTransactionManager();

        // now set a pending change on all devices linked to a receiver channel
        // on the device

        for (int i = 0; i < device.getChannelList().size(); i++) {
            // Null channels are skipped, as are channels without links and channels whose type is
            // not a RECEIVER.
            IChannel channel = device.getChannel(i);

            if (channel != null && channel.getLinkPartners().size() > 0) {
                // Only receiver channels are handled; the partner-side links pointing at them get
                // re-created below.
                if (channel.getChannelDescription().getChannelTypeDescription()
                        .getLinkRole() == LinkRole.RECEIVER) {
                    for (LinkPartner linkPartner : channel.getLinkPartners()) {
                        // Central links, self-links and links already marked TO_BE_REMOVED are
                        // left untouched.
                        if (!linkPartner.isCentralDeviceLink()
                                && !linkPartner.getLinkPartnerID().equals(device.getID())) {
                            if (linkPartner.getState() != LinkState.TO_BE_REMOVED) {
                                // update partner side link as well
                                IDevice linkPartnerDevice = device.getAccessPoint()
                                        .getDevice(linkPartner.getAddress());

                                // The partner is resolved by address through the device's own
                                // access point, unlike the ID-based lookups elsewhere; an unknown
                                // address skips the link.
                                if (linkPartnerDevice != null) {
                                    IChannel linkPartnerChannel = linkPartnerDevice
                                            .getChannel(linkPartner.getChannelIndex());
                                    // Finds the back-link on the partner's channel that points to
                                    // this device's channel i.
                                    LinkPartner linkPartnerLink = linkPartnerChannel.getLinkPartner(device.getID(),
                                            i);

                                    // and set the new state
                                    boolean dirty = false;
                                    // ESTABLISHED or BROKEN becomes TO_BE_ADDED, and
                                    // TO_BE_CONFIGURED becomes TO_BE_ADDED_AND_CONFIGURED; these
                                    // changes set dirty.
                                    switch (linkPartnerLink.getState()) {
                                    case ESTABLISHED:
                                    case BROKEN:
                                        linkPartnerLink.setState(LinkState.TO_BE_ADDED);
                                        dirty = true;
                                        break;
                                    case TO_BE_CONFIGURED:
                                        linkPartnerLink
                                                .setState(LinkState.TO_BE_ADDED_AND_CONFIGURED);
                                        dirty = true;
                                        break;
                                    // Any other state stays unchanged and dirty stays false, so no
                                    // notification or persistence happens for this link.
                                    default:
                                        // do nothing, as is may be already in
                                        // set state, but transaction is pending
                                        break;
                                    }
                                    // Only a changed back-link triggers the pending recomputation,
                                    // the notifications and the persistence of the link.
                                    if (dirty) {
                                        linkPartnerDevice.updateLinkConfigPending();
                                        DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
                                                accessPoint.getID(), linkPartnerDevice.getID(), "event", -1,
                                                BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
                                                linkPartnerDevice.isAnyConfigurationTransmissionPending());
                                        sendBackendResponseObject(configPendingDTO.toJson());

                                        // Same property switches and defaults as in
                                        // handleSetConfigCommand.
                                        Boolean notifyChannelStatusAtomic = Boolean.parseBoolean(
                                                ServiceProperties.get("Notify.Channel.Status.Atomic", "true"));
                                        Boolean notifyChannelStatusTransaction = Boolean.parseBoolean(ServiceProperties
                                                .get("Notify.Channel.Status.Transaction", "false"));

                                        VertxNotificationUtil.createAndSendConfigPending(vertx, linkPartnerDevice,
                                                notifyChannelStatusAtomic, notifyChannelStatusTransaction);

                                        // persist the changed link
                                        PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
                                                PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK,
                                                linkPartnerDevice.getID(), linkPartner.getChannelIndex(),
                                                device.getID(), i);
                                        // Persisted with ADD_DEVICE_LINK from the partner's side:
                                        // partner device and channel first, then this device and
                                        // channel i.
                                        sendPersistenceCommandObject(commandDTO.toJson());
                                    }

                                    // if reachable, recreate the link
                                    if (linkPartnerDevice.isReachable()) {
                                        // A reachable partner gets a link-creation transaction
                                        // even when the state was not changed, built with the
                                        // back-link's current state.
                                        try {

                                            // The partner's channel is the source and this
                                            // device's channel i is the target.
                                            Transaction transaction = TransactionTaskFactory
                                                    .createCreateLinkTransaction(vertx, accessPoint,
                                                            linkPartnerDevice, linkPartner.getChannelIndex(), device,
                                                            i, callerID, requestID, linkPartnerLink.getState());
                                            if (transactionManager.addTransaction(transaction)) {
                                                startTransaction(accessPoint);
                                            }
                                        } catch (InvalidParameterLengthException e) {
                                            // A failed transaction build is only logged at debug
                                            // level; the remaining links are still processed.
                                            logger.debug(
                                                    "AP {}: Device {}: Could not update link {} after listener mode update {}",
                                                    accessPoint.getID(), device.getID(), linkPartner.toString(),
                                                    e.getMessage());
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
        // additionally, send an unsolicited route response if no router is available
        if (accessPoint.hasMaster() == false
                && (accessPoint.getRouterIds() == null || accessPoint.getRouterIds().length == 0)) {
            // ensure that at least we try to update the routing
            try {
                // Used only when the access point has no master and its router ID list is null or
                // empty. The device's current listener mode value goes with caller "event" and a
                // null final argument.
                Transaction transaction = TransactionTaskFactory.createUnsolicitedRouteResponseTransaction(device,
                        device.getListenerMode().getValue(), "event", null);
                if (transactionManager.addTransaction(transaction)) {
                    startTransaction(accessPoint);
                }
            } catch (InvalidParameterLengthException e) {
                // A failure here is only logged; the reply below is still sent.
                logger.debug("AP {}: Device {}: Could not update routing after listener mode update {}",
                        accessPoint.getID(), device.getID(),
                        e.getMessage());
            }
        }
        // Sent after all link and routing work has been queued, not after it finishes.
        sendBackendResponseObject(
                createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, notificationType));
    }

}
