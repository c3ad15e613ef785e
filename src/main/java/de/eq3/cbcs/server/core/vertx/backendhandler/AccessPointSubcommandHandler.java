/*
 * Carries out backend commands that concern the whole server or a single access point. Each of the
 * two public methods switches on the command type and returns false for a type it does not handle,
 * leaving it to the caller. Depending on the command, a case answers at once from shared state,
 * changes the access point and notifies, or queues a transaction and starts the writer. Other
 * cases update the shared black list map and persist it, or forward the command on the event bus.
 * The persistence and firmware loader cases answer only after the event-bus reply arrives, with
 * ACK on success and NAK on failure.
 */
package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderDeviceTypeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointBlackListCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointRouterCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceInclusionWithKeyCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceTypeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointListNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Handles the access point ("accesspoint.*") and common ("common.*") backend commands: the lists of access points and
 * devices, the inclusion modes, the coprocessor commands, the black list, the access point exchange and router
 * assignment, and the firmware loading.
 */
public class AccessPointSubcommandHandler extends AbstractSubcommandHandler {

    /** The access point black list, by access point id. */
    public static final String BLACKLIST = "server.hmip.core.access.point.blacklist";

    /**
     * Constructor.
     *
     * @param vertx Vertx instance
     */
    public AccessPointSubcommandHandler(final Vertx vertx) {
        super(vertx);
    }

    /**
     * Carries out a common command.
     *
     * @param command the command
     * @return false if the command is not a common one
     */
    public boolean handleCommonCommand(ICommandDTO command) {
        // Several cases cast the command to a subtype chosen by its command type. A DTO whose
        // class does not match its type throws ClassCastException here.
        switch (command.getCommandType()) {
        case LIST_ACCESSPOINTS:
            // The ids are copied from the key set of the shared access point map into a new list,
            // so the notification holds a snapshot.
            sendBackendResponseObject(new AccessPointListNotificationDTO(command.getCallerId(), command.getRequestId(),
                    BackendNotificationType.RESPONSE_ACCESSPOINT_LIST, new ArrayList<>(vertx.sharedData()
                            .<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").keySet())).toJson());
            return true;
        // Both bulk variants send the same loader command, LOAD_ALL with a null device type key.
        case FIRMWARE_UPDATE_LOAD_ALL:
        case FIRMWARE_UPDATE_LOAD_TYPES:
            loadFirmware(command, new FirmwareLoaderDeviceTypeCommandDTO(
                    FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL, null));
            return true;
        case FIRMWARE_UPDATE_LOAD_TYPE:
            DeviceTypeCommandDTO typeCommand = (DeviceTypeCommandDTO) command;
            loadFirmware(command, new FirmwareLoaderDeviceTypeCommandDTO(
                    FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_TYPE,
                    new DeviceTypeMapKey(typeCommand.getManufacturerCode(), typeCommand.getDeviceTypeId())));
            return true;
        // A false result tells the caller this command was not a common one.
        default:
            return false;
        }
    }

    /**
     * Carries out an access point command.
     *
     * @param command     the command
     * @param accessPoint the access point it names
     * @return false if the command is not an access point one
     */
    public boolean handleAccessPointCommand(AccessPointCommandDTO command, ShareableHMIPAccessPoint accessPoint) {
        String callerID = command.getCallerId();
        int requestID = command.getRequestId();
        // Each case returns true once it has acted, even if the effect or the reply comes later.
        switch (command.getCommandType()) {
        case LIST_DEVICES:
            ArrayList<String> deviceIds = new ArrayList<>();
            // The device id list follows the iteration order of the access point's device map.
            for (HMIPDevice device : accessPoint.getDeviceMap().values()) {
                deviceIds.add(device.getID());
            }
            sendBackendResponseObject(new AccessPointDevicesNotificationDTO(accessPoint.getID(), callerID, requestID,
                    BackendNotificationType.RESPONSE_DEVICE_LIST, deviceIds).toJson());
            return true;
        // The ACTIVE notification is sent right after the mode flag is set, without any
        // confirmation from the device side.
        case INCLUSION_ALL:
            accessPoint.setInclusionModeAll(true);
            notifyInclusionMode(accessPoint, command, BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_ACTIVE);
            return true;
        // A device added without a key gets InclusionMetadata with a null key. The with-key
        // variant below stores the key given in the command.
        case INCLUSION_ONE:
            accessPoint.addToInclusionWhiteList(((DeviceCommandDTO) command).getDeviceId(), new InclusionMetadata(null));
            notifyInclusionMode(accessPoint, command, BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_ACTIVE);
            return true;
        case INCLUSION_ONE_WITH_KEY:
            DeviceInclusionWithKeyCommandDTO keyCommand = (DeviceInclusionWithKeyCommandDTO) command;
            accessPoint.addToInclusionWhiteList(keyCommand.getDeviceId(), new InclusionMetadata(keyCommand.getKey()));
            notifyInclusionMode(accessPoint, command, BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_ACTIVE);
            return true;
        // Only the white list is cleared here, and the INACTIVE notification follows at once.
        case INCLUSION_STOP:
            accessPoint.clearInclusionWhiteList();
            notifyInclusionMode(accessPoint, command, BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_INACTIVE);
            return true;
        // The coprocessor cases send no notification from this class. Each transaction carries the
        // caller and request ids, and run queues it.
        case COPROCESSOR_FACTORY_RESET:
            run(accessPoint, TransactionTaskFactory.createAccessPointCoprocessorFactoryResetTransaction(accessPoint,
                    callerID, requestID));
            return true;
        case COPROCESSOR_GET_DUTY_CYCLE:
            run(accessPoint, TransactionTaskFactory.createAccessPointCoprocessorGetDutyCycleTransaction(accessPoint,
                    callerID, requestID));
            return true;
        case COPROCESSOR_GET_CARRIER_SENSE:
            run(accessPoint, TransactionTaskFactory.createAccessPointCoprocessorGetCarrierSenseTransaction(accessPoint,
                    callerID, requestID));
            return true;
        case COPROCESSOR_GET_DEFAULT_IP:
            run(accessPoint, TransactionTaskFactory.createAccessPointCoprocessorGetDefaultIpTransaction(accessPoint,
                    callerID, requestID));
            return true;
        case COPROCESSOR_READD_LINKPARTNER:
            run(accessPoint, TransactionTaskFactory
                    .createAccessPointCoprocessorAddAllDevicesAsLinkPartnerTransaction(accessPoint, callerID, requestID));
            return true;
        // The black list map is keyed by access point id, so adding it again replaces the earlier
        // reason and timestamp (System.currentTimeMillis, in milliseconds).
        case ACCESSPOINT_BLACKLIST_ADD:
            vertx.sharedData().getLocalMap(BLACKLIST).put(accessPoint.getID(), new ShareableAccessPointBlackListItem(
                    ((AccessPointBlackListCommandDTO) command).getReasonParameter(), System.currentTimeMillis()));
            saveBlackList(command, accessPoint);
            return true;
        // Removing an id that is not listed changes nothing, but still triggers a save and its ACK
        // or NAK.
        case ACCESSPOINT_BLACKLIST_REMOVE:
            vertx.sharedData().getLocalMap(BLACKLIST).remove(accessPoint.getID());
            saveBlackList(command, accessPoint);
            return true;
        // The command JSON is forwarded unchanged and no response is sent from here.
        case ACCESSPOINT_EXCHANGE_INIT:
            vertx.eventBus().send("rfd.device.accesspoint.change", command.toJson());
            return true;
        case ACCESSPOINT_ROUTER_INIT:
            assignRouter(accessPoint, ((AccessPointRouterCommandDTO) command).getRouterAccessPointId(), command);
            return true;
        default:
            return false;
        }
    }

    private void notifyInclusionMode(ShareableHMIPAccessPoint accessPoint, ICommandDTO command,
            BackendNotificationType notificationType) {
        sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), command.getCallerId(),
                command.getRequestId(), notificationType));
    }

    /**
     * The writer is started only when addTransaction returns true.
     */
    private void run(ShareableHMIPAccessPoint accessPoint, Transaction transaction) {
        if (accessPoint.getTransactionManager().addTransaction(transaction)) {
            startTransaction(accessPoint);
        }
    }

    private void saveBlackList(ICommandDTO command, ShareableHMIPAccessPoint accessPoint) {
        // The save command carries only its type, not the black list entries. The backend answer
        // waits for the persistence reply, and a failed or timed-out reply gives NAK.
        sendPersistenceCommandObject(new PersistenceBaseCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_BLACKLIST)
                .toJson(), reply -> sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(),
                        command.getCallerId(), command.getRequestId(), reply.succeeded()
                                ? BackendNotificationType.RESPONSE_ACK : BackendNotificationType.RESPONSE_NAK)));
    }

    /** Makes the router access point a LAN router of the (primary) access point and persists both. */
    private void assignRouter(ShareableHMIPAccessPoint accessPoint, String routerId, ICommandDTO command) {
        ShareableHMIPAccessPoint router = vertx.sharedData()
                .<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(routerId);
        // The result stays REJECTED if the router is unknown, is the access point itself, or if
        // the access point already has a master.
        BackendNotificationType result = BackendNotificationType.RESPONSE_ACCESSPOINT_ROUTER_KEY_EXCHANGE_REJECTED;
        if (router != null && !router.getID().equals(accessPoint.getID()) && !accessPoint.hasMaster()) {
            // The router records the primary access point as its master, so the primary cannot
            // later be assigned as someone else's router by this same check.
            router.setMasterId(accessPoint.getID());
            if (ServiceProperties.has("Adapter.{0}.Type", 1)) { // it routes over UDP through the local module
                router.setLanRouterState(LanRouterState.WAIT_TO_INITIALIZE_COPROZESSOR);
            }
            // Arrays.asList returns a fixed-size list, so it is wrapped in an ArrayList before
            // routerId can be added.
            ArrayList<String> routerIds = new ArrayList<>(accessPoint.getRouterIds() == null
                    ? new ArrayList<String>() : Arrays.asList(accessPoint.getRouterIds()));
            // Repeating an assignment keeps a single entry. For example, [A] plus A stays [A], yet
            // both access points are saved again and success is reported.
            if (!routerIds.contains(routerId)) {
                routerIds.add(routerId);
            }
            accessPoint.setRouterIds(routerIds.toArray(new String[0]));
            // Each access point is saved with its own persistence command, and no reply is
            // awaited. The SUCCESSFULL notification is therefore sent before persistence
            // completes.
            for (ShareableHMIPAccessPoint changed : Arrays.asList(accessPoint, router)) {
                sendPersistenceCommandObject(new PersistenceAccessPointCommandDTO(
                        PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, changed.getID()).toJson());
            }
            result = BackendNotificationType.RESPONSE_ACCESSPOINT_ROUTER_KEY_EXCHANGE_SUCCESSFULL;
        }
        sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), command.getCallerId(),
                command.getRequestId(), result));
    }

    private void loadFirmware(ICommandDTO command, FirmwareLoaderDeviceTypeCommandDTO loaderCommand) {
        // The notification carries a null access point id, because firmware loading is not tied to
        // one access point. ACK or NAK follows the loader's reply.
        vertx.eventBus().<JsonObject>send("firmware.update.loader.command", loaderCommand.toJson(),
                reply -> sendBackendResponseObject(createBackendNotificationMessage(null, command.getCallerId(),
                        command.getRequestId(), reply.succeeded() ? BackendNotificationType.RESPONSE_ACK
                                : BackendNotificationType.RESPONSE_NAK)));
    }
}
