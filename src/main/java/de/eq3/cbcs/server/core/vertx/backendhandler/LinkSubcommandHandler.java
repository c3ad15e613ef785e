package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.backend.WrongAccessPointException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.handler.GetConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.SendLinkPendingConfigurationResponseHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelLinksNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Handles the logic of the link commands.
 *
 */
public class LinkSubcommandHandler extends AbstractSubcommandHandler {

    /**
     * The logger.
     */
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LinkSubcommandHandler.class);

    /**
     * Default constructor.
     * 
     * @param vertx
     *            The Vert.X.
     */
    public LinkSubcommandHandler(Vertx vertx) {
        super(vertx);
    }

    /**
     * Handles the creation of a device-to-device link.
     * 
     * @param callerID
     *            The caller ID.
     * @param requestID
     *            The request ID.
     * @param accessPoint
     *            The access point that manages the devices.
     * @param firstDevice
     *            The first device involved in the link.
     * @param firstDeviceChannelIndex
     *            The channel index of the first device involved in the link.
     * @param secondDevice
     *            The second device involved in the link.
     * @param secondDeviceChannelIndex
     *            The channel index of the second device involved in the link.
     * @throws DeviceNotFoundException
     *             If a device was not found.
     * @throws WrongAccessPointException
     *             If the access point is the wrong one.
     * @throws InvalidParameterLengthException
     *             If the transmit packet's parameter length is too big.
     */
    public void handleCreateLinkCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IDevice firstDevice,
            int firstDeviceChannelIndex, IDevice secondDevice, int secondDeviceChannelIndex)
            throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {

        // Get channels
        IChannel firstDeviceChannel = firstDevice.getChannel(firstDeviceChannelIndex);
        IChannel secondDeviceChannel = secondDevice.getChannel(secondDeviceChannelIndex);

        // Check for two link partners that have the same role
        if (firstDeviceChannel.getChannelDescription().getChannelTypeDescription().getLinkRole() == secondDeviceChannel.getChannelDescription()
                .getChannelTypeDescription().getLinkRole()) {
            this.sendBackendResponseObject(this.createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
                    BackendNotificationType.INVALID_CHANNEL));
            return;
        }

        // Check for two link partners that don't have a common link type
        boolean linkTypeMatches = false;
        // The channels need at least one link type in common. The outer break stops the search at
        // the first match. If either channel lists no link types, nothing matches and the request
        // is rejected below.
        for (LinkType firstLinktype : firstDeviceChannel.getChannelDescription().getChannelTypeDescription().getLinkTypes()) {
            for (LinkType secondLinktype : secondDeviceChannel.getChannelDescription().getChannelTypeDescription().getLinkTypes()) {
                if (secondLinktype.equals(firstLinktype)) {
                    linkTypeMatches = true;
                    break;
                }
            }
            if (linkTypeMatches) {
                break;
            }
        }
        if (!linkTypeMatches) {
            this.sendBackendResponseObject(this.createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
                    BackendNotificationType.INVALID_CHANNEL));
            return;
        }

        // Check for already existing link partners in object model
        LinkPartner firstLinkPartner = new LinkPartner(secondDevice.getID(), secondDeviceChannelIndex, secondDevice.getAddress());
        // An existing partner does not stop the command. The check only traces, and the partner is
        // added again below with TO_BE_ADDED.
        if (firstDeviceChannel.getLinkPartners().contains(firstLinkPartner)) {
            // The guard avoids building the String.format message when trace logging is off.
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("The link that should be created already exist in the object model: %s:%d -> %s:%d",
                        firstDevice.getID(), firstDeviceChannelIndex, secondDevice.getID(), secondDeviceChannelIndex));
            }
        }
        LinkPartner secondLinkPartner = new LinkPartner(firstDevice.getID(), firstDeviceChannelIndex, firstDevice.getAddress());
        if (secondDeviceChannel.getLinkPartners().contains(secondLinkPartner)) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("The link that should be created already exist in the object model: %s:%d -> %s:%d",
                        secondDevice.getID(), secondDeviceChannelIndex, firstDevice.getID(), firstDeviceChannelIndex));
            }
        }

        // Get the transaction manager
        TransactionManager transactionManager = accessPoint.getTransactionManager();

        // Add the first device side and save it in the persistence
        firstLinkPartner.setState(LinkState.TO_BE_ADDED);
        // The order matters here. The partner is added before updateLinkConfigPending, so the
        // pending flag read for the notification already includes the new link.
        firstDeviceChannel.addLinkPartner(firstLinkPartner);
        firstDevice.updateLinkConfigPending();
        DeviceConfigurationPendingNotificationDTO configPendingDTO =
                new DeviceConfigurationPendingNotificationDTO(accessPoint.getID(), firstDevice.getID(), "event", -1,
                        BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, firstDevice.isAnyConfigurationTransmissionPending());
        // The pending state is published twice: once as a backend response and once through
        // VertxNotificationUtil.
        this.sendBackendResponseObject(configPendingDTO.toJson());
        VertxNotificationUtil.createAndSendConfigPending(vertx, firstDevice);
        PersistenceDeviceLinkCommandDTO commandDTO =
                new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, firstDevice.getID(),
                        firstDeviceChannelIndex, secondDevice.getID(), secondDeviceChannelIndex);
        // Each direction is stored as its own link record. The second side below writes the
        // mirrored record with the devices swapped.
        this.sendPersistenceCommandObject(commandDTO.toJson());

        // Add the second device side and save it in the persistence
        secondLinkPartner.setState(LinkState.TO_BE_ADDED);
        secondDeviceChannel.addLinkPartner(secondLinkPartner);
        secondDevice.updateLinkConfigPending();
        configPendingDTO =
                new DeviceConfigurationPendingNotificationDTO(accessPoint.getID(), secondDevice.getID(), "event", -1,
                        BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, secondDevice.isAnyConfigurationTransmissionPending());
        this.sendBackendResponseObject(configPendingDTO.toJson());
        VertxNotificationUtil.createAndSendConfigPending(vertx, secondDevice);
        commandDTO = new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, secondDevice.getID(),
                secondDeviceChannelIndex, firstDevice.getID(), firstDeviceChannelIndex);
        this.sendPersistenceCommandObject(commandDTO.toJson());

        // Each reachable side gets its own create transaction, carrying the caller and request
        // IDs. startTransaction runs only when the manager accepted the transaction. An
        // unreachable side keeps its TO_BE_ADDED entry without a transaction from here.
        if (firstDevice.isReachable()) {
            Transaction transaction = TransactionTaskFactory.createCreateLinkTransaction(vertx, accessPoint, firstDevice,
                    firstDeviceChannelIndex, secondDevice, secondDeviceChannelIndex, callerID, requestID, firstLinkPartner.getState());
            if (transactionManager.addTransaction(transaction)) {
                this.startTransaction(accessPoint);
            }
        }

        if (secondDevice.isReachable()) {
            Transaction transaction = TransactionTaskFactory.createCreateLinkTransaction(vertx, accessPoint, secondDevice,
                    secondDeviceChannelIndex, firstDevice, firstDeviceChannelIndex, callerID, requestID, secondLinkPartner.getState());
            if (transactionManager.addTransaction(transaction)) {
                this.startTransaction(accessPoint);
            }
        }

        // Check if both devices are unreachable
        if (!firstDevice.isReachable() && !secondDevice.isReachable()) {
            // A direct reply is sent only when neither side is reachable. If at least one side is
            // reachable, the request is left to the queued transactions, which hold callerID and
            // requestID.
            this.sendBackendResponseObject(this.createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
                    BackendNotificationType.TRANSMISSION_PENDING));
        }
    }

    /**
     * Handles the remove of a device-to-device link.
     * 
     * @param callerID
     *            The caller ID.
     * @param requestID
     *            The request ID.
     * @param accessPoint
     *            The access point that manages the devices.
     * @param firstDevice
     *            The first device involved in the link.
     * @param firstDeviceChannelIndex
     *            The channel index of the first device involved in the link.
     * @param secondDevice
     *            The second device involved in the link.
     * @param secondDeviceChannelIndex
     *            The channel index of the second device involved in the link.
     * @throws DeviceNotFoundException
     *             If a device was not found.
     * @throws WrongAccessPointException
     *             If the access point is the wrong one.
     * @throws InvalidParameterLengthException
     *             If the transmit packet's parameter length is too big.
     */
    public void handleRemoveLinkCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IDevice firstDevice,
            int firstDeviceChannelIndex, IDevice secondDevice, int secondDeviceChannelIndex)
            throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {

        // Get channels
        IChannel firstDeviceChannel = firstDevice.getChannel(firstDeviceChannelIndex);
        IChannel secondDeviceChannel = secondDevice.getChannel(secondDeviceChannelIndex);

        // Check for already existing link partners in object model
        LinkPartner firstLinkPartner = new LinkPartner(secondDevice.getID(), secondDeviceChannelIndex, secondDevice.getAddress());
        if (!firstDeviceChannel.getLinkPartners().contains(firstLinkPartner)) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("The link that should be removed does not exist in the object model: %s:%d -> %s:%d",
                        firstDevice.getID(), firstDeviceChannelIndex, secondDevice.getID(), secondDeviceChannelIndex));
            }
        }
        LinkPartner secondLinkPartner = new LinkPartner(firstDevice.getID(), firstDeviceChannelIndex, firstDevice.getAddress());
        if (!secondDeviceChannel.getLinkPartners().contains(secondLinkPartner)) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("The link that should be removed does not exist in the object model: %s:%d -> %s:%d",
                        secondDevice.getID(), secondDeviceChannelIndex, firstDevice.getID(), firstDeviceChannelIndex));
            }
        }

        // Get the configured channel status notification mode
        Boolean notifyChannelStatusAtomic = Boolean.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Atomic", "true"));
        Boolean notifyChannelStatusTransaction =
                Boolean.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Transaction", "false"));

        // Get the transaction manager
        TransactionManager transactionManager = accessPoint.getTransactionManager();

        // Remove the first device side and set the state TO_BE_REMOVED
        int index = firstDeviceChannel.getLinkPartners().indexOf(firstLinkPartner);
        if (index != -1) {
            firstLinkPartner.setState(LinkState.TO_BE_REMOVED);
            // The stored entry is replaced by the freshly built partner object, which now carries
            // TO_BE_REMOVED. It is not taken out of the list here, so handleGetLinksCommand still
            // lists it.
            firstDeviceChannel.getLinkPartners().set(index, firstLinkPartner);
            firstDevice.updateLinkConfigPending();
            DeviceConfigurationPendingNotificationDTO configPendingDTO =
                    new DeviceConfigurationPendingNotificationDTO(accessPoint.getID(), firstDevice.getID(), "event", -1,
                            BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, firstDevice.isAnyConfigurationTransmissionPending());
            this.sendBackendResponseObject(configPendingDTO.toJson());
            VertxNotificationUtil.createAndSendConfigPending(vertx, firstDevice, notifyChannelStatusAtomic, notifyChannelStatusTransaction);
            // Removal persists the whole device with SAVE_DEVICE instead of a link-specific
            // command. The partner list now holds the TO_BE_REMOVED entry, so that state is what
            // gets saved.
            PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
                    firstDevice.getID());
            this.sendPersistenceCommandObject(commandDTO.toJson());
            // No removal transaction is queued for a device marked TO_BE_EXCLUDED, even if it is
            // reachable. Its link is still marked TO_BE_REMOVED and persisted above.
            if (firstDevice.isReachable() && (firstDevice.getInclusionState() != InclusionState.TO_BE_EXCLUDED)) {
                Transaction transaction = TransactionTaskFactory.createRemoveLinkTransaction(vertx, accessPoint, firstDevice,
                        firstDeviceChannelIndex, firstLinkPartner, callerID, requestID);
                if (transactionManager.addTransaction(transaction)) {
                    this.startTransaction(accessPoint);
                }
            } else if (firstDevice.getInclusionState() == InclusionState.TO_BE_EXCLUDED) {
                logger.debug("AP {}: Device {} skip creating of remove link transaction, it should be excluded", accessPoint.getID(),
                        firstDevice.getID());
            }
        }

        // Remove the second device side and set the state TO_BE_REMOVED
        index = secondDeviceChannel.getLinkPartners().indexOf(secondLinkPartner);
        if (index != -1) {
            secondLinkPartner.setState(LinkState.TO_BE_REMOVED);
            secondDeviceChannel.getLinkPartners().set(index, secondLinkPartner);
            secondDevice.updateLinkConfigPending();
            DeviceConfigurationPendingNotificationDTO configPendingDTO =
                    new DeviceConfigurationPendingNotificationDTO(accessPoint.getID(), secondDevice.getID(), "event", -1,
                            BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, secondDevice.isAnyConfigurationTransmissionPending());
            this.sendBackendResponseObject(configPendingDTO.toJson());
            VertxNotificationUtil.createAndSendConfigPending(vertx, secondDevice, notifyChannelStatusAtomic, notifyChannelStatusTransaction);
            PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
                    secondDevice.getID());
            this.sendPersistenceCommandObject(commandDTO.toJson());
            if (secondDevice.isReachable() && (secondDevice.getInclusionState() != InclusionState.TO_BE_EXCLUDED)) {
                Transaction transaction = TransactionTaskFactory.createRemoveLinkTransaction(vertx, accessPoint, secondDevice,
                        secondDeviceChannelIndex, secondLinkPartner, callerID, requestID);
                if (transactionManager.addTransaction(transaction)) {
                    this.startTransaction(accessPoint);
                }
            } else if (secondDevice.getInclusionState() == InclusionState.TO_BE_EXCLUDED) {
                logger.debug("AP {}: Device {} skip creating of remove link transaction, it should be excluded", accessPoint.getID(),
                        secondDevice.getID());
            }

            // The pending reply is sent only for these combinations: both sides unreachable, or
            // one side unreachable while the other is marked TO_BE_EXCLUDED. This check is reached
            // only when the second side was found, so a request where only the first side exists
            // never gets TRANSMISSION_PENDING from this method.
            if ((!firstDevice.isReachable() && !secondDevice.isReachable())
                    || (!firstDevice.isReachable() && (secondDevice.getInclusionState() == InclusionState.TO_BE_EXCLUDED))
                    || (!secondDevice.isReachable() && (firstDevice.getInclusionState() == InclusionState.TO_BE_EXCLUDED))) {
                this.sendBackendResponseObject(this.createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
                        BackendNotificationType.TRANSMISSION_PENDING));
            }
        } else if (!firstDeviceChannel.getLinkPartners().contains(firstLinkPartner)) {
            this.sendBackendResponseObject(this.createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
                    BackendNotificationType.RESPONSE_NAK));
        }
    }

    /**
     * Handles the creation of a device to central device link.
     * 
     * @param callerID
     *            The caller ID.
     * @param requestID
     *            The request ID.
     * @param accessPoint
     *            The access point that manages the devices.
     * @param firstDevice
     *            The device involved in the link.
     * @param firstDeviceChannelIndex
     *            The channel index of the device involved in the link.
     * @param secondDeviceChannelIndex
     *            The channel index of the central device involved in the link.
     * @throws DeviceNotFoundException
     *             If a device was not found.
     * @throws WrongAccessPointException
     *             If the access point is the wrong one.
     * @throws InvalidParameterLengthException
     *             If the transmit packet's parameter length is too big.
     */
    public void handleCreateCentralDeviceLinkCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
            IDevice firstDevice, int firstDeviceChannelIndex, int secondDeviceChannelIndex)
            throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {

        // Get channel and check its link role
        IChannel firstDeviceChannel = firstDevice.getChannel(firstDeviceChannelIndex);
        // Only channels with the SENDER role may link to the central device. Any other role is
        // rejected with INVALID_CHANNEL before the model changes.
        if (firstDeviceChannel.getChannelDescription().getChannelTypeDescription().getLinkRole() != LinkRole.SENDER) {
            this.sendBackendResponseObject(this.createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
                    BackendNotificationType.INVALID_CHANNEL));
            return;
        }

        // Check for already existing link partners in object model
        LinkPartner firstLinkPartner = new LinkPartner("CENTRAL_DEVICE", secondDeviceChannelIndex, accessPoint.getAddress());
        // The central partner is keyed by the fixed ID CENTRAL_DEVICE and the access point's
        // address. handleRemoveCentralDeviceLinkCommand builds the same key to find this entry, so
        // both must stay in step.
        if (firstDeviceChannel.getLinkPartners().contains(firstLinkPartner)) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("The link that should be created already exist in the object model: %s:%d -> %s:%d",
                        firstDevice.getID(), firstDeviceChannelIndex, "CENTRAL_DEVICE", secondDeviceChannelIndex));
            }
        }

        // Get the transaction manager
        TransactionManager transactionManager = accessPoint.getTransactionManager();

        // Add the first device side and save it in the persistence
        firstLinkPartner.setState(LinkState.TO_BE_ADDED);
        firstDeviceChannel.addLinkPartner(firstLinkPartner);
        firstDevice.updateLinkConfigPending();
        DeviceConfigurationPendingNotificationDTO configPendingDTO =
                new DeviceConfigurationPendingNotificationDTO(accessPoint.getID(), firstDevice.getID(), "event", -1,
                        BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, firstDevice.isAnyConfigurationTransmissionPending());
        this.sendBackendResponseObject(configPendingDTO.toJson());
        VertxNotificationUtil.createAndSendConfigPending(vertx, firstDevice);
        PersistenceDeviceLinkCommandDTO commandDTO =
                new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, firstDevice.getID(),
                        firstDeviceChannelIndex, "CENTRAL_DEVICE", secondDeviceChannelIndex);
        this.sendPersistenceCommandObject(commandDTO.toJson());

        // Check if the first device is reachable
        if (firstDevice.isReachable()) {
            // Only the device side is configured by a transaction. No partner entry or persistence
            // record is written for the central side.
            Transaction transaction = TransactionTaskFactory.createCreateCentralDeviceLinkTransaction(vertx, accessPoint, firstDevice,
                    firstDeviceChannelIndex, secondDeviceChannelIndex, callerID, requestID, firstLinkPartner.getState());
            if (transactionManager.addTransaction(transaction)) {
                this.startTransaction(accessPoint);
            }
        } else {
            this.sendBackendResponseObject(this.createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
                    BackendNotificationType.TRANSMISSION_PENDING));
        }
    }

    /**
     * Handles the remove of a device to central device link.
     * 
     * @param callerID
     *            The caller ID.
     * @param requestID
     *            The request ID.
     * @param accessPoint
     *            The access point that manages the devices.
     * @param firstDevice
     *            The first device involved in the link.
     * @param firstDeviceChannelIndex
     *            The channel index of the first device involved in the link.
     * @param centralDeviceChannelIndex
     *            The channel index of the central device involved in the link.
     * @throws DeviceNotFoundException
     *             If a device was not found.
     * @throws WrongAccessPointException
     *             If the access point is the wrong one.
     * @throws InvalidParameterLengthException
     *             If the transmit packet's parameter length is too big.
     */
    public void handleRemoveCentralDeviceLinkCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
            IDevice firstDevice, int firstDeviceChannelIndex, int centralDeviceChannelIndex)
            throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {

        // Get channel
        IChannel firstDeviceChannel = firstDevice.getChannel(firstDeviceChannelIndex);

        // Check for already existing link partners in object model
        LinkPartner firstLinkPartner = new LinkPartner("CENTRAL_DEVICE", centralDeviceChannelIndex, accessPoint.getAddress());
        // A missing partner is only traced here. The RESPONSE_NAK decision is made below from
        // indexOf.
        if (!firstDeviceChannel.getLinkPartners().contains(firstLinkPartner)) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("The link that should be removed does not exist in the object model: %s:%d -> %s:%d",
                        firstDevice.getID(), firstDeviceChannelIndex, "CENTRAL_DEVICE", centralDeviceChannelIndex));
            }
        }

        // Get the transaction manager
        TransactionManager transactionManager = accessPoint.getTransactionManager();

        // Remove the first device side and set the state TO_BE_REMOVED
        int index = firstDeviceChannel.getLinkPartners().indexOf(firstLinkPartner);
        if (index != -1) {
            firstLinkPartner.setState(LinkState.TO_BE_REMOVED);
            firstDeviceChannel.getLinkPartners().set(index, firstLinkPartner);
            firstDevice.updateLinkConfigPending();
            DeviceConfigurationPendingNotificationDTO configPendingDTO =
                    new DeviceConfigurationPendingNotificationDTO(accessPoint.getID(), firstDevice.getID(), "event", -1,
                            BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, firstDevice.isAnyConfigurationTransmissionPending());
            this.sendBackendResponseObject(configPendingDTO.toJson());
            VertxNotificationUtil.createAndSendConfigPending(vertx, firstDevice);
            PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
                    firstDevice.getID());
            this.sendPersistenceCommandObject(commandDTO.toJson());
            // The removal transaction is queued only for a reachable device that is not marked
            // TO_BE_EXCLUDED.
            if (firstDevice.isReachable() && (firstDevice.getInclusionState() != InclusionState.TO_BE_EXCLUDED)) {
                Transaction transaction = TransactionTaskFactory.createRemoveCentralDeviceLinkTransaction(vertx, accessPoint, firstDevice,
                        firstDeviceChannelIndex, centralDeviceChannelIndex, callerID, requestID);
                if (transactionManager.addTransaction(transaction)) {
                    this.startTransaction(accessPoint);
                }
            } else {
                if (firstDevice.getInclusionState() == InclusionState.TO_BE_EXCLUDED) {
                    logger.debug("AP {}: Device {} skip creating of remove link transaction, it should be excluded", accessPoint.getID(),
                            firstDevice.getID());
                }
                // TRANSMISSION_PENDING is sent both for an unreachable device and for one marked
                // TO_BE_EXCLUDED. In either case the entry stays TO_BE_REMOVED.
                this.sendBackendResponseObject(this.createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
                        BackendNotificationType.TRANSMISSION_PENDING));
            }
        } else {
            // The link is unknown to the object model, so nothing is changed or persisted.
            this.sendBackendResponseObject(this.createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
                    BackendNotificationType.RESPONSE_NAK));
        }
    }

    /**
     * Handles the get links command.
     * 
     * @param callerID
     *            The caller ID.
     * @param requestID
     *            The request ID.
     * @param accessPoint
     *            The access point that manages the device.
     * @param device
     *            The device whose respective channel is involved in the link.
     * @param channelIndex
     *            The channel index of the device.
     */
    public void handleGetLinksCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex) {

        // Get channel and link partners
        IChannel channel = device.getChannel(channelIndex);
        ArrayList<LinkPartnerDTO> links = new ArrayList<>();
        // Every partner is listed regardless of its LinkState, including entries still marked
        // TO_BE_ADDED or TO_BE_REMOVED. Only the partner ID and channel index are reported.
        for (LinkPartner link : channel.getLinkPartners()) {
            links.add(new LinkPartnerDTO(link.getLinkPartnerID(), link.getChannelIndex()));
        }

        // Send response
        DeviceChannelLinksNotificationDTO notification = new DeviceChannelLinksNotificationDTO(accessPoint.getID(), device.getID(), channelIndex,
                callerID, requestID, BackendNotificationType.RESPONSE_LINK_LIST, links);
        // The reply is built from the object model alone, with no device traffic and no
        // persistence access.
        this.sendBackendResponseObject(notification.toJson());
    }

    /**
     * Handles the ask links command. This will start a transaction with a get request to the specified device.
     * 
     * @param callerID
     *            The caller ID.
     * @param requestID
     *            The request ID.
     * @param accessPoint
     *            The access point that manages the device.
     * @param device
     *            The device whose respective channel is involved in the ask links command.
     * @param channelIndex
     *            The channel index of the device.
     * @throws DeviceNotFoundException
     *             If a device was not found.
     * @throws WrongAccessPointException
     *             If the access point is the wrong one.
     */
    public void handleAskLinksCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex)
            throws DeviceNotFoundException, WrongAccessPointException {

        // Set the start index to 0
        byte startIndex = 0;

        // Get the transaction manager
        TransactionManager transactionManager = accessPoint.getTransactionManager();

        // Create and handle transaction
        Transaction transaction = TransactionTaskFactory.createRequestLinksTransaction(accessPoint, device, channelIndex, callerID, requestID,
                startIndex);
        // The request always starts at index 0. A transaction rejected by the manager is not
        // started, and no reply is sent from here.
        if (transactionManager.addTransaction(transaction)) {
            this.startTransaction(accessPoint);
        }
    }

    /**
     * Handles the set link configuration command.
     * 
     * @param callerID
     *            The caller ID.
     * @param requestID
     *            The request ID.
     * @param accessPoint
     *            The access point that manages the devices.
     * @param device
     *            The device whose channel is involved in the link.
     * @param channelIndex
     *            The channel index of the device.
     * @param linkPartnerDevice
     *            The link partner device whose channel is involved in the link.
     * @param linkPartnerChannelIndex
     *            The channel index of the second device.
     * @param parameters
     *            The parameters to add to the link.
     * @throws ParameterNotFoundException
     *             If a parameter wasn't found.
     * @throws ConversionException
     *             If there was a conversion error.
     * @throws DeviceNotFoundException
     *             If a device was not found.
     * @throws WrongAccessPointException
     *             If the access point is the wrong one.
     */
    public void handleSetLinkConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IDevice device,
            int channelIndex, IDevice linkPartnerDevice, int linkPartnerChannelIndex, Map<String, Object> parameters)
            throws ParameterNotFoundException, ConversionException, DeviceNotFoundException, WrongAccessPointException {

        // Get channel and corresponding link partner
        IChannel channel = device.getChannel(channelIndex);
        int index = channel.getLinkPartners()
                .indexOf(new LinkPartner(linkPartnerDevice.getID(), linkPartnerChannelIndex, linkPartnerDevice.getAddress()));
        // Precondition: the link must already exist on this channel. indexOf returns -1 for an
        // unknown partner, and get(-1) then throws an IndexOutOfBoundsException before any state
        // changes.
        LinkPartner linkPartner = channel.getLinkPartners().get(index);

        // Set the config pending state of the link partner
        if (linkPartner.getState() == LinkState.TO_BE_ADDED) {
            linkPartner.setState(LinkState.TO_BE_ADDED_AND_CONFIGURED);
        } else {
            linkPartner.setState(LinkState.TO_BE_CONFIGURED);
        }
        channel.getLinkPartners().set(index, linkPartner);
        device.updateLinkConfigPending();
        DeviceConfigurationPendingNotificationDTO configPendingDTO =
                new DeviceConfigurationPendingNotificationDTO(accessPoint.getID(), device.getID(), "event", -1,
                        BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, device.isAnyConfigurationTransmissionPending());
        this.sendBackendResponseObject(configPendingDTO.toJson());
        VertxNotificationUtil.createAndSendConfigPending(vertx, device);

        // Save that device link parameters in the persistence
        PersistenceDeviceLinkValuesCommandDTO commandDTO = new PersistenceDeviceLinkValuesCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK, device.getID(), channelIndex, linkPartnerDevice.getID(),
                linkPartnerChannelIndex, parameters);
        // The pending parameters are saved first, and the rest runs only in the reply callback.
        // This ensures the load below reads back the record this save wrote. A failed save answers
        // RESPONSE_NAK, but the TO_BE_CONFIGURED or TO_BE_ADDED_AND_CONFIGURED state set above is
        // kept.
        this.sendPersistenceCommandObject(commandDTO.toJson(), new Handler<AsyncResult<Message<JsonObject>>>() {
            @Override
            public void handle(AsyncResult<Message<JsonObject>> event) {
                if (event.failed()) {
                    LinkSubcommandHandler.this.sendBackendResponseObject(LinkSubcommandHandler.this.createBackendNotificationMessage(
                            accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_NAK));
                } else if (device.isReachable()) {
                    // Reads back the pending link record just saved.
                    // SendLinkPendingConfigurationResponseHandler receives it together with the
                    // caller and request IDs and handles both the transmission and the reply.
                    PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
                            PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK, device.getID(), channelIndex,
                            linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex());
                    LinkSubcommandHandler.this.sendPersistenceCommandObject(commandDTO.toJson(),
                            new SendLinkPendingConfigurationResponseHandler(LinkSubcommandHandler.this.vertx, device, linkPartner, channelIndex,
                                    accessPoint, callerID, requestID));
                } else {
                    LinkSubcommandHandler.this.sendBackendResponseObject(LinkSubcommandHandler.this.createBackendNotificationMessage(
                            accessPoint.getID(), callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING));
                }
            }
        });
    }

    /**
     * Handles the get link configuration command.
     * 
     * @param callerID
     *            The caller ID.
     * @param requestID
     *            The request ID.
     * @param accessPoint
     *            The access point that manages the device.
     * @param device
     *            The device whose respective channel is involved in the link.
     * @param channelIndex
     *            The channel index of the device.
     * @param linkPartnerDeviceID
     *            The device ID of the link partner.
     * @param linkPartnerChannelIndex
     *            The channel index of the link partner.
     */
    public void handleGetLinkConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex,
            String linkPartnerDeviceID, int linkPartnerChannelIndex) {

        // Set up the persistence command and handler
        PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_LINK, device.getID(), channelIndex, linkPartnerDeviceID,
                linkPartnerChannelIndex);
        // Loads the stored link configuration with LOAD_DEVICE_LINK, not the pending record.
        // GetConfigurationResponseHandler builds the reply, and the device is not contacted.
        GetConfigurationResponseHandler responseHandler =
                new GetConfigurationResponseHandler(vertx, accessPoint.getID(), device.getID(), channelIndex, callerID, requestID);

        // Send the command to load the desired link configuration
        this.sendPersistenceCommandObject(commandDTO.toJson(), responseHandler);
    }

    /**
     * Handles the ask link configuration command. Instead of using the access point's transaction
     * manager, this sends a DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG command to the
     * "transaction.subsystem" event bus address. No reply handler is attached, so this method
     * produces no response of its own, and the device, link partner and reachability are not
     * checked here.
     */
    public void handleAskLinkConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, IDevice device,
            int channelIndex, String linkPartnerDeviceID, int linkPartnerChannelIndex) {

        // Create command
        TransactionSubsystemDynamicLinkCommandDTO commandDTO =
                new TransactionSubsystemDynamicLinkCommandDTO(accessPoint.getID(), device.getID(),
                        TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG, callerID, requestID, channelIndex,
                        linkPartnerDeviceID, linkPartnerChannelIndex);

        // Send command
        vertx.eventBus().send("transaction.subsystem", commandDTO.toJson());
    }

}
