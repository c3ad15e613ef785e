/*
 * Bridges gateway management between two Vert.x instances: management requests arrive as JSON on
 * the HmServer instance's event bus, are applied to shared local maps and metadata on the crRFD
 * instance, and answers go back on the HmServer bus as a full gateway list or an error reply. The
 * constructor registers the backend notification consumer and schedules a one-time load of stored
 * router local keys. initHmServerVertx must run before any answer can be sent, because every reply
 * path uses hmserverVertx. Assigning a router records its primary in a router-to-primary map and
 * in the primary's persisted router id array, sets the router's master id when the router is
 * known, and enables routing on the primary; removal undoes these links and, if the router is
 * known, deletes it with its devices. Router updates either trigger a direct firmware update or
 * record an update request in the router's state and send a configuration frame through its
 * primary.
 */
package de.eq3.ccu.server.ip.internal;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.MetadataUtil;
import de.eq3.cbcs.lib.lanrouting.util.RoutingMetaData;
import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is responsible for all HmIP Device Communication (Gateways).
 *
 */
public class HmIPGatewayManagementDispatcher {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HmIPGatewayManagementDispatcher.class);

    /** The buffered vertx for the HmIP Management. */
    private final Vertx crRFDVertx;

    /** The buffered vertx of the HmServer for the HmIP Management (for event distribution to the HmServer). */
    private Vertx hmserverVertx;

    /**
     * Consumer for management requests on the HmServer event bus; it stays null until
     * initHmServerVertx registers it.
     */
    private Handler<Message<JsonObject>> handlerForHttpService;

    /**
     * Consumer registered in the constructor on the backend notification address of the crRFD
     * event bus.
     */
    private Handler<Message<JsonObject>> handlerForBackendNotification;

    /**
     * Known access points keyed by id, obtained by name from crRFDVertx shared data, so any code
     * on that instance asking for the same name sees the same entries; read here to build the list
     * and to resolve primaries and routers.
     */
    private final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

    /**
     * Maps an access point id to its local key bytes; filled by the delayed start-up load and by
     * assignment with a local key, and emptied for an id when that router is removed.
     */
    private final LocalMap<String, byte[]> sgtinLocalKeyMap;
    //mapping each router to its master
    private final LocalMap<String, String> routerToMasterAccessPointMap;

    /** Black list is hosted in a shared local map. */
    private LocalMap<String, ShareableAccessPointBlackListItem> blackListAccessPoints;

    /**
     * Routing metadata per access point id; only its host is read here, as the ip of routers in
     * the gateway list, and the entry is dropped when a router is removed.
     */
    private LocalMap<String, RoutingMetaData> routingMetaDatas;


    // meta data id under which the local keys of the routers are stored
    private static final String LOCAL_KEY_DATA_ID = "DLK";

    /**
     * Instantiates a new hm IP Management dispatcher.
     *
     * @param crRFDVertx
     *            the cr RFD vertx
     */
    public HmIPGatewayManagementDispatcher(Vertx crRFDVertx) {

        // build access point map
        this.crRFDVertx = crRFDVertx;

        // Each map is looked up by its exact name on crRFDVertx, so these strings must match the
        // names other code uses for the same data; a changed name silently yields a new empty map.
        this.sgtinLocalKeyMap = this.crRFDVertx.sharedData().getLocalMap("devicemanagment.hmip.devices.keys");
        this.accessPointMap = this.crRFDVertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        this.routerToMasterAccessPointMap = this.crRFDVertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.router");
        this.routingMetaDatas = this.crRFDVertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoint.router.meta.data");
        this.blackListAccessPoints = this.crRFDVertx.sharedData().getLocalMap("server.hmip.core.access.point.blacklist");

        // handle backend notifications
        this.handlerForBackendNotification = event -> {
            handleBackendNotification(event);
        };

        // Backend notifications arrive on the crRFD bus, but the handler can reply on the HmServer
        // bus, which needs initHmServerVertx to have run first.
        this.crRFDVertx.eventBus().consumer("backend.notification.hmip", handlerForBackendNotification);

        // Runs once, 5000 ms after construction, to fill sgtinLocalKeyMap from stored metadata;
        // the loader only puts entries and never clears the map.
        this.crRFDVertx.setTimer(5000, event -> {
            initializeRouterLocalKeys();
        });

    }

    /**
     * Must be called after construction: it stores the HmServer Vert.x used for every reply and
     * registers the HTTP management consumer there, so requests are served only from then on.
     */
    public void initHmServerVertx(Vertx hmserverVertx) {
        this.hmserverVertx = hmserverVertx;

        // handle the http management requests

        this.handlerForHttpService = new Handler<Message<JsonObject>>() {

            @Override
            public void handle(Message<JsonObject> event) {
                handleHttpManagementRequest(event);
            }
        };

        this.hmserverVertx.eventBus().consumer("access.point.management.http.request", handlerForHttpService);

    }

    /**
     * Initial set the localkeys from the stored meta data.
     */
    private void initializeRouterLocalKeys() {
        // Metadata with data id DLK is keyed by the hex local key, and each value is the key
        // string that addGatewayAsRouterToPrimary writes from the router id bytes.
        HashMap<String, Object> storedKeys = MetadataUtil.getMetaDataWithDataId(LOCAL_KEY_DATA_ID);
        for(String key : storedKeys.keySet()) {
            Object value = storedKeys.get(key);

            // Turns the stored key string back into bytes and then into hex, and drops the first
            // eight hex characters (four bytes) to get the id used as map key; a value shorter
            // than eight hex characters throws here.
            String accessPointId = ByteArrayUtils.getHexString(ByteArrayUtils.convertKeyStringToBytes(value.toString())).substring(8);
            // The metadata key itself is the local key in hex, so it is decoded into the key
            // bytes.
            byte[] localKey = ByteArrayUtils.getBytes(key);

            logger.debug("SYSTEM: add access point {} with local key to SGTIN local key map", accessPointId);
            this.sgtinLocalKeyMap.put(accessPointId, localKey);
        }
    }

    /**
     * Deletes each stored DLK entry whose decoded id equals the given id, decoding exactly as
     * initializeRouterLocalKeys does; a separate pass is needed because these entries are keyed by
     * local key, not by access point id.
     */
    private void removeRouterLocalKey(String accessPointId) {
        HashMap<String, Object> storedKeys = MetadataUtil.getMetaDataWithDataId(LOCAL_KEY_DATA_ID);
        for(String key : storedKeys.keySet()) {
            Object value = storedKeys.get(key);

            String storedAccessPointId = ByteArrayUtils.getHexString(ByteArrayUtils.convertKeyStringToBytes(value.toString())).substring(8);

            if (accessPointId.equals(storedAccessPointId)) {
                // Removal goes by the metadata key, which here is the hex local key, not the
                // access point id.
                MetadataUtil.removeAllMetaData(key);
            }
        }
    }

    /**
     * Here the incoming {@linkplain BaseNotificationDTO} is deserialized to later decide how is should be processed.
     *
     * @param message
     *            Incoming {@linkplain BaseNotificationDTO} to be deserialized into real subtype.
     */
    private void handleBackendNotification(Message<JsonObject> message) {
        // A message without a body is ignored.
        if (message.body() != null) {
            // Decoding takes two passes: the base DTO is read only to learn the notification type,
            // whose own DTO subtype is then created and initialized from the same body.
            INotificationDTO notificationDTO = new BaseNotificationDTO();
            notificationDTO.init(message.body());

            notificationDTO = notificationDTO.getNotificationType().getNotificationDTO();
            notificationDTO.init(message.body());

            // Only connection, disconnection and firmware information notifications resend the
            // gateway list; every other type is decoded and dropped.
            switch (notificationDTO.getNotificationType()) {
            case ACCESS_POINT_CONNECTED:
            case ACCESS_POINT_DISCONNECTED:
            case ACCESS_POINT_FIRMWARE_INFORMATION:
                rebuildAccessPointListAndNotify();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Incoming HTTP management request are handled here.
     *
     * @param event
     *            Management event to be handled.
     */
    private void handleHttpManagementRequest(Message<JsonObject> event) {
        JsonObject commandDTO = event.body();

        // The body must carry a command string; unknown commands fall through with no reply, and a
        // missing command makes the String switch throw a NullPointerException.
        String command = commandDTO.getString("command");

        switch (command) {
        case "list.known.gateways":
            rebuildAccessPointListAndNotify();
            break;
        case "set.gateway.name":
            storeRouterName(commandDTO);
            break;
        case "set.gateway.type":
            storeRouterType(commandDTO);
            break;
        case "gateway.router.assign":
            addGatewayAsRouterToPrimary(commandDTO);
            break;
        case "gateway.router.remove":
            removeGatewayAsRouterFromPrimary(commandDTO);
            break;
        case "start.router.update":
            startRouterUpdate(commandDTO);
            break;
        }
    }

    /** Send the complete gateway list to the ccu frontend. */
    private void rebuildAccessPointListAndNotify() {
        // The list is keyed by access point id; each entry collects id, name, optional type and
        // versions, an active flag, the primary link and, for routers with routing data, an ip.
        JsonObject accessPoints = new JsonObject();

        for (ShareableHMIPAccessPoint accessPoint : this.accessPointMap.values()) {
            JsonObject accessPointObject = new JsonObject();

            accessPointObject.put("id", accessPoint.getID());

            // Example: a gateway whose name was never set through set.gateway.name is listed with
            // its id as name.
            Object name = MetadataUtil.getMetaData(accessPoint.getID(), "name");
            if(name == null) {
                // if no name is set, then assign the id as name value
                name = accessPoint.getID();
            }

            accessPointObject.put("name", name);

            Object type = MetadataUtil.getMetaData(accessPoint.getID(), "type");
            if(type != null) {
                // the type is only sent if one is stored
                accessPointObject.put("type", type);
            }

            // Versions are optional fields: an empty major.minor.patch string omits version, and a
            // coprocessor version of 0 omits version2.
            if(!accessPoint.getVersionInformation().getApplicationVersionAsMajorMinorPatch().isEmpty()) {
                accessPointObject.put("version", accessPoint.getVersionInformation().getApplicationVersionAsMajorMinorPatch());
            }

            if(accessPoint.getVersionInformation().getCoprocessorApplicationVersion() != 0) {
                accessPointObject.put("version2", accessPoint.getVersionInformation().getCoprocessorApplicationVersionAsMajorMinorPatch());
            }

            // Active covers a live connection and a router in ROUTER_ACTIVE, including one with an
            // update requested; an unconnected gateway in ROUTER_OFFLINE_UPDATE_REQUESTED or
            // WAIT_TO_CONNECT is listed as inactive.
            accessPointObject.put("active", (accessPoint.isConnected() ||
                    accessPoint.getLanRouterState() == LanRouterState.ROUTER_ACTIVE ||
                    accessPoint.getLanRouterState() == LanRouterState.ROUTER_ACTIVE_UPDATE_REQUESTED));

            // A gateway with a master is listed as a router pointing to it; one without is its own
            // primary, so id.primary equals its own id.
            if (accessPoint.hasMaster()) {
                accessPointObject.put("primary", false);
                accessPointObject.put("id.primary", accessPoint.getMasterId());
            } else {
                accessPointObject.put("primary", true);
                accessPointObject.put("id.primary", accessPoint.getID());
            }

            RoutingMetaData routingMetaData = this.routingMetaDatas.get(accessPoint.getID());

            // The ip is added only for a non-empty master id with stored routing metadata, so it
            // appears only for routers whose routing data is known.
            if (accessPoint.getMasterId() != null && !accessPoint.getMasterId().isEmpty()) {
                if (routingMetaData != null) {
                    accessPointObject.put("ip", routingMetaData.getHost());
                }
            }

            accessPoints.put(accessPoint.getID(), accessPointObject);
        }

        JsonObject response = new JsonObject();
        response.put("command", "list.known.gateways");
        response.put("gateway.list", accessPoints);

        // send delivers to one consumer of the response address; this relies on hmserverVertx
        // having been set by initHmServerVertx.
        this.hmserverVertx.eventBus().send("access.point.management.http.response", response);
    }

    /** Store the name to the meta data cache. */
    private void storeRouterName(JsonObject commandDTO) {
        String accessPointId = commandDTO.getString("id");
        String name = commandDTO.getString("name");

        // The name is stored under the gateway id and read back by
        // rebuildAccessPointListAndNotify; no list is sent here.
        MetadataUtil.setMetaData(accessPointId, "name", name);
    }

    /** store type to the meta data cache. */
    private void storeRouterType(JsonObject commandDTO) {
        String accessPointId = commandDTO.getString("id");
        String type = commandDTO.getString("type");

        // The stored type is only echoed in the gateway list; nothing else in this class reads it.
        MetadataUtil.setMetaData(accessPointId, "type", type);
    }

    /**
     * Makes gateway id a router of id.primary; it replies only on failure, and on success records
     * the link and asks the primary to enable routing, with no list sent.
     */
    private void addGatewayAsRouterToPrimary(JsonObject commandDTO) {
        String accessPointId = commandDTO.getString("id");
        String primaryAccessPointId = commandDTO.getString("id.primary");
        // A local key counts as given when the local.key field is merely present, even if its
        // value is null.
        boolean useLocalKey = commandDTO.containsKey("local.key");

        // The mode defaults to KEYSERVER when the property is unset, and that mode rejects local
        // keys; any other mode value allows them.
        String keyServerMode = ServiceProperties.get("KeyServer.Mode", "KEYSERVER");

        ShareableHMIPAccessPoint primaryAccessPoint = this.accessPointMap.get(primaryAccessPointId);

        // Checks run in order, so an unknown primary is reported even when a local key would also
        // be refused.
        if (primaryAccessPoint == null) {
            // primary access point not available.
            JsonObject response = new JsonObject();
            response.put("command", "gateway.router.assign");
            response.put("id", accessPointId);
            response.put("error.code", "accessPointPrimaryNotKnown");
            this.hmserverVertx.eventBus().send("access.point.management.http.response", response);
        } else if (useLocalKey && keyServerMode.equals("KEYSERVER")) {
                JsonObject response = new JsonObject();
                response.put("command", "gateway.router.assign");
                response.put("id", accessPointId);
                response.put("error.code", "accessPointLocalKeyNotSupported");
                this.hmserverVertx.eventBus().send("access.point.management.http.response", response);
        } else {
            // success - primary access point to take over.

            // remove the access point from the black list
            this.blackListAccessPoints.remove(accessPointId);

            // The key is stored as DLK metadata keyed by its hex form with the router id as key
            // string, the layout initializeRouterLocalKeys and removeRouterLocalKey decode, and is
            // also put into sgtinLocalKeyMap at once so it is usable before the next start-up
            // load.
            if (useLocalKey) {
                String hexLocalKey = commandDTO.getString("local.key");
                String value = ByteArrayUtils.convertBytesToKeyString(ByteArrayUtils.getBytes(accessPointId));

                MetadataUtil.setMetaData(hexLocalKey, LOCAL_KEY_DATA_ID, value);
                this.sgtinLocalKeyMap.put(accessPointId, ByteArrayUtils.getBytes(hexLocalKey));
            }

            // The router need not be known yet; if it is, it waits for a connection under its new
            // master, and any live connection is closed.
            ShareableHMIPAccessPoint accessPoint = this.accessPointMap.get(accessPointId);

            if (accessPoint != null) {
                accessPoint.setMasterId(primaryAccessPointId);
                accessPoint.setLanRouterState(LanRouterState.WAIT_TO_CONNECT);

                // gateway already known
                if (accessPoint.isConnected()) {
                    // gateway currently connected - close this connection
                    JsonObject terminateConnectionMsg = new JsonObject();
                    terminateConnectionMsg.put("AccessPointId", accessPoint.getID());
                    terminateConnectionMsg.put("connectionTerminateEventOrigin", "connectionTerminateReasonInitializedDataTransfer");

                    // publish reaches every consumer of the terminate address, unlike the send
                    // calls used elsewhere; the origin string tells receivers why the connection
                    // was closed.
                    crRFDVertx.eventBus().publish("access.point.connection.terminate", terminateConnectionMsg);
                }
            }
            // The link is recorded whether or not the router is known in accessPointMap.
            this.routerToMasterAccessPointMap.put(accessPointId, primaryAccessPointId);

            // Merging through a set makes reassignment idempotent: router ids [A] plus B give {A,
            // B}, and assigning B again still gives two entries; array order is not kept.
            Set<String> routerIds = new HashSet<>();

            if (primaryAccessPoint.getRouterIds() != null) {
                for (int i=0; i<primaryAccessPoint.getRouterIds().length; i++) {
                    routerIds.add(primaryAccessPoint.getRouterIds()[i]);
                }
            }

            routerIds.add(accessPointId);

            primaryAccessPoint.setRouterIds(routerIds.toArray(new String[routerIds.size()]));

            // save the router list to the primary access point
            PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, primaryAccessPoint.getID());
            // Only the primary is saved here; the router's new master id and state are not
            // persisted by this method.
            this.crRFDVertx.eventBus().send("persistence.hmip", saveCommandDTO.toJson());

            // issue a start of the routing
            JsonObject directCallRouterConfiguration = new JsonObject();
            directCallRouterConfiguration.put("accesspoint.id", primaryAccessPoint.getID());
            directCallRouterConfiguration.put("access.point.command", "access.point.command.enable.routing");

            // Routing is enabled on the primary, not on the router.
            this.crRFDVertx.eventBus().send("routing.control.hmip", directCallRouterConfiguration);
        }
    }

    /**
     * Detaches gateway id from id.primary and deletes its metadata, routing data, stored and
     * cached local key and, if known, the access point with its devices, then drops it from the
     * primary's router ids, saves the primary and resends the list.
     */
    private void removeGatewayAsRouterFromPrimary(JsonObject commandDTO) {
        String accessPointId = commandDTO.getString("id");
        String primaryAccessPointId = commandDTO.getString("id.primary");

        ShareableHMIPAccessPoint primaryAccessPoint = this.accessPointMap.get(primaryAccessPointId);

        // This error reply carries command gateway.router.assign, the same value the assignment
        // error uses.
        if (primaryAccessPoint == null) {
            // primary access point not available.
            JsonObject response = new JsonObject();
            response.put("command", "gateway.router.assign");
            response.put("id", accessPointId);
            response.put("error.code", "accessPointPrimaryNotKnown");
            this.hmserverVertx.eventBus().send("access.point.management.http.response", response);
        } else {
            // remove all data that is related to the given access point
            MetadataUtil.removeAllMetaData(accessPointId);
            this.routingMetaDatas.remove(accessPointId);
            // Needed beside removeAllMetaData(accessPointId) because DLK entries are keyed by the
            // local key, not by the id.
            this.removeRouterLocalKey(accessPointId);

            // A missing cached key is fine and only skips the log line.
            final byte[] old = this.sgtinLocalKeyMap.remove(accessPointId);
            if (old != null) {
              logger.debug("AP {}: Remove old local key", accessPointId);
            }

            ShareableHMIPAccessPoint accessPoint = this.accessPointMap.get(accessPointId);

            if (accessPoint != null) {
                // Deleting the router removes it from accessPointMap, so it is absent from the
                // list sent below.
                this.resetCrrfdAccessPoint(accessPoint);
            }

            this.routerToMasterAccessPointMap.remove(accessPointId);

            Set<String> routerIds = new HashSet<>();

            if (primaryAccessPoint.getRouterIds() != null) {
                for (int i=0; i<primaryAccessPoint.getRouterIds().length; i++) {
                    routerIds.add(primaryAccessPoint.getRouterIds()[i]);
                }
            }

            // Removing an id the primary does not hold leaves the list unchanged, but it is still
            // saved.
            routerIds.remove(accessPointId);

            primaryAccessPoint.setRouterIds(routerIds.toArray(new String[routerIds.size()]));

            // save the router list to the primary access point
            PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, primaryAccessPoint.getID());
            this.crRFDVertx.eventBus().send("persistence.hmip", saveCommandDTO.toJson());

            // Unlike assignment, removal answers with the full updated list.
            this.rebuildAccessPointListAndNotify();
        }
    }

    /**
     * Requests a firmware update for a router; the named primary must be known, and the router
     * must be known, have a master and not be PRIMARY, else an error reply is sent.
     */
    private void startRouterUpdate(JsonObject commandDTO) {
        String accessPointId = commandDTO.getString("id");
        String primaryAccessPointId = commandDTO.getString("id.primary");

        ShareableHMIPAccessPoint primaryAccessPoint = this.accessPointMap.get(primaryAccessPointId);

        if (primaryAccessPoint == null) {
            // primary access point not available.
            JsonObject response = new JsonObject();
            response.put("command", "gateway.router.assign");
            response.put("id", accessPointId);
            response.put("error.code", "accessPointPrimaryNotKnown");
            this.hmserverVertx.eventBus().send("access.point.management.http.response", response);
        } else {
            ShareableHMIPAccessPoint accessPoint = this.accessPointMap.get(accessPointId);

            // The router's master is not compared with id.primary; the frame below goes to the
            // primary named in the request.
            if (accessPoint != null && accessPoint.hasMaster() && accessPoint.getLanRouterState() != LanRouterState.PRIMARY) {
                // access point known and has a master and is not a master itself...
                if (accessPoint.isConnected()) {
                    // connected access point - trigger the firmware update directly
                    accessPoint.setLanRouterState(LanRouterState.WAIT_TO_CONNECT);
                    // The connected path moves the router to WAIT_TO_CONNECT and stamps the
                    // blocking reset time with the current millis before the update is sent
                    // straight to the router.
                    accessPoint.setBlockingResetTimeStamp(System.currentTimeMillis());

                    JsonObject directCallFirmwareUpdate = new JsonObject();
                    directCallFirmwareUpdate.put("accesspoint.id", accessPointId);
                    directCallFirmwareUpdate.put("access.point.command", "access.point.command.firmware.update");

                    this.crRFDVertx.eventBus().send("access.point.outgoing.direct.calls", directCallFirmwareUpdate);
                } else {
                    // access point not connected and to be updated.
                    if (accessPoint.getLanRouterState() == LanRouterState.ROUTER_ACTIVE) {
                        // An unconnected router records the request in its state: ROUTER_ACTIVE
                        // becomes ROUTER_ACTIVE_UPDATE_REQUESTED, which still lists as active, and
                        // any other state becomes ROUTER_OFFLINE_UPDATE_REQUESTED.
                        accessPoint.setLanRouterState(LanRouterState.ROUTER_ACTIVE_UPDATE_REQUESTED);
                    } else {
                        accessPoint.setLanRouterState(LanRouterState.ROUTER_OFFLINE_UPDATE_REQUESTED);
                    }

                    // router configuration frame for the given access point
                    byte[] sgtinBytes = ByteArrayUtils.getBytes(accessPointId);

                    // The frame is the router id bytes with 0x02 in front, so an id of 12 bytes
                    // gives a 13-byte frame; it goes to the primary, while the routing control
                    // message names the router.
                    byte[] frameData = new byte[sgtinBytes.length + 1];
                    frameData[0] = 0x02;

                    for (int i=0; i<sgtinBytes.length; i++) {
                        frameData[i+1] = sgtinBytes[i];
                    }

                    JsonObject directCallRouterConfigurationFrame = new JsonObject();
                    directCallRouterConfigurationFrame.put("accesspoint.id", primaryAccessPointId);
                    directCallRouterConfigurationFrame.put("access.point.command", "access.point.command.router.configuration");
                    directCallRouterConfigurationFrame.put("frame.data", frameData);

                    this.crRFDVertx.eventBus().send("access.point.outgoing.direct.calls", directCallRouterConfigurationFrame);

                    JsonObject directCallRouterConfiguration = new JsonObject();
                    directCallRouterConfiguration.put("accesspoint.id", accessPointId);
                    directCallRouterConfiguration.put("access.point.command", "access.point.command.router.configuration");

                    this.crRFDVertx.eventBus().send("routing.control.hmip", directCallRouterConfiguration);
                }

                // Both paths save the router with its changed state; the primary is not changed or
                // saved here.
                PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, accessPoint.getID());
                this.crRFDVertx.eventBus().send("persistence.hmip", saveCommandDTO.toJson());
            } else {
                // access point not known
                JsonObject response = new JsonObject();
                // Also reached when the router is known but has no master or is PRIMARY, with the
                // same accessPointNotKnown code.
                response.put("command", "gateway.router.assign");
                response.put("id", accessPointId);
                response.put("error.code", "accessPointNotKnown");
                this.hmserverVertx.eventBus().send("access.point.management.http.response", response);
            }
        }
    }

    /** Reset / Delete an access point and all contained devices. */
    protected void resetCrrfdAccessPoint(ShareableHMIPAccessPoint accessPoint) {
        // Marked disconnected before removal, so the object reads as disconnected to any code
        // still holding it.
        accessPoint.setConnected(false);
        // Devices live in a separate shared map; each device of this access point is deleted from
        // persistence and from that map, while the access point's own device map is not changed
        // here.
        LocalMap<String, ShareableHMIPDevice> devices = this.crRFDVertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        for (HMIPDevice device : accessPoint.getDeviceMap().values()) {
            // delete device
            PersistenceDeviceCommandDTO deviceCommandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE, device.getID());
            this.crRFDVertx.eventBus().send("persistence.hmip", deviceCommandDTO.toJson());
            devices.remove(device.getID());
        }

        // remove the access point from the persistence
        PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_ACESS_POINT, accessPoint.getID());
        // The access point record is deleted after its devices.
        this.crRFDVertx.eventBus().send("persistence.hmip", commandDTO.toJson());

        //remove the access point from the map
        this.accessPointMap.remove(accessPoint.getID());

        //inform all listeners about the access point deletion
        JsonObject lookupDeleteMsg = new JsonObject();
        lookupDeleteMsg.put("AccessPointId", accessPoint.getID());

        // Lookup deletion goes to one consumer via send, while the connection terminate below is
        // published to every consumer.
        this.crRFDVertx.eventBus().send("access.point.lookup.delete", lookupDeleteMsg);

        //also remove any connection to this very access point
        JsonObject terminateConnectionMsg = new JsonObject();
        terminateConnectionMsg.put("AccessPointId", accessPoint.getID());
        terminateConnectionMsg.put("connectionTerminateEventOrigin", "connectionTerminateReasonAccessPointReset");

        this.crRFDVertx.eventBus().publish("access.point.connection.terminate", terminateConnectionMsg);
    }
}
