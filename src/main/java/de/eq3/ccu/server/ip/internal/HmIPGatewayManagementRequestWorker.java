package de.eq3.ccu.server.ip.internal;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.ccu.hmip.accesspoint.http.service.AccessPointSettingsController;
import de.eq3.ccu.hmip.accesspoint.http.service.IAccessPointControllerActionListener;
import de.eq3.ccu.hmip.accesspoint.http.service.internal.HttpAccessPoint;
import de.eq3.lib.util.Eq3Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Event bus worker which handles the access point management requests
 */
public class HmIPGatewayManagementRequestWorker extends AbstractVerticle
        implements Handler<Message<JsonObject>>, IAccessPointControllerActionListener {
    /**
     * Localhost IP as default if legacy CCU is not defined
     */
    private static final String DEFAULT_LEGACY_URL_LOCALHOST = "127.0.0.1";
    /**
     * The logger instance
     */
    private static Eq3Logger logger = new Eq3Logger(HmIPGatewayManagementRequestWorker.class);

    /**
     * The command for the show access point list action
     */
    protected static final int SETTINGS_SHOW = 1;

    /**
     * The command for the start adding a new access point action
     */
    protected static final int SETTINGS_ADD_START_SEARCH = 2;

    /**
     * The command for the show list access points for adding new access point
     * action
     */
    protected static final int SETTINGS_ADD_SHOW_LIST = 3;

    /**
     * The command for the show the add access point dialog action
     */
    protected static final int SETTINGS_ADD = 4;

    /**
     * The command for assigning a new access point action
     */
    protected static final int SETTINGS_ASSIGN = 5;

    /**
     * The command for checking whether the access point assignment has been
     * done
     */
    protected static final int SETTINGS_IS_ASSIGNMENT_DONE = 6;

    /**
     * The command for the access point edit dialog action
     */
    protected static final int SETTINGS_EDIT = 10;

    /**
     * The command for setting a new access point name
     */
    protected static final int SETTINGS_SET_NAME = 11;

    /**
     * The command for starting a new access point update
     */
    protected static final int SETTINGS_START_UPDATE = 12;

    /**
     * The command for the remove access point dialog action
     */
    protected static final int SETTINGS_DELETE = 20;

    /**
     * The command for removing access point
     */
    protected static final int SETTINGS_DO_DELETE = 21;

    /**
     * The command for checking whether the deletion has been done
     */
    protected static final int SETTINGS_IS_DELETION_DONE = 22;

    /**
     * Placeholder if no data is available
     */
    private static final String NOT_AVAILABLE = "${notAvailable}";

    /**
     * The ID of the GatewayManagementRequestWorker
     */
    public static final String EVENT_BUS_ID = "GATEWAY_MANAGEMENT_REQUEST_WORKER";

    // Worker objects
    private AccessPointSettingsController accessPointSettingsController;

    /**
     * Replaced as a whole by each "list.known.gateways" response and empty until the first one
     * arrives, so until then lookups find no access points and the primary ID falls back to the
     * configured property.
     */
    private JsonObject accessPoints = new JsonObject();

    /**
     * Holds the last router assignment error code per access point
     */
    private Map<String, String> accessPointIdToErrorCodeMap = new HashMap<>();

    @Override
    public void start() throws Exception {
        super.start();

        vertx.eventBus().consumer(EVENT_BUS_ID, this);

        // Create managers and controllers
        accessPointSettingsController = new AccessPointSettingsController();

        // Initialize managers and controllers
        accessPointSettingsController.init(this);

        logger.debug("Request worker listening to event bus ID '" + EVENT_BUS_ID + "' was started.");

        // Register to management response
        vertx.eventBus().consumer("access.point.management.http.response",
                new Handler<Message<JsonObject>>() {
                    @Override
                    public void handle(Message<JsonObject> event) {
                        handleManagementResponse(event);
                    }
                });

        // Request known access points after 5s
        vertx.setTimer(5000, new Handler<Long>() {
            @Override
            public void handle(Long event) {
                requestKnownAccessPoint();
            }
        });
    }

    @Override
    public void handle(Message<JsonObject> message) {
        // Stays null for commands whose controller method returns null, and null is then sent as
        // the reply.
        String responseMessage = null;

        // Process the call
        int command = message.body().getInteger("COMMAND");
        String sid = message.body().getString("SID");
        String body = message.body().getString("BODY");

        logger.debug("Message received; command={}", command);

        switch (command) {
        // Access point settings commands
        case SETTINGS_SHOW:
            responseMessage = accessPointSettingsController.index(sid);
            break;
        case SETTINGS_ADD_START_SEARCH:
            responseMessage = accessPointSettingsController.searchAccessPoints(sid);
            break;
        case SETTINGS_ADD_SHOW_LIST:
            responseMessage = accessPointSettingsController.showAccessPointList(sid);
            break;
        case SETTINGS_ADD:
            responseMessage = accessPointSettingsController.showAddAccessPointDialog(sid, body);
            break;
        case SETTINGS_ASSIGN:
            responseMessage = accessPointSettingsController.assignAccessPoint(sid, body);
            break;
        case SETTINGS_IS_ASSIGNMENT_DONE:
            responseMessage = accessPointSettingsController.isAssignmentDone(sid, body);
            break;
        case SETTINGS_EDIT:
            responseMessage = accessPointSettingsController.showEditAccessPointDialog(sid, body);
            break;
        case SETTINGS_SET_NAME:
            responseMessage = accessPointSettingsController.setAccessPointName(sid, body);
            break;
        case SETTINGS_START_UPDATE:
            responseMessage = accessPointSettingsController.startAccessPointUpdate(sid, body);
            break;
        case SETTINGS_DELETE:
            responseMessage = accessPointSettingsController.showDeleteAccessPointDialog(sid, body);
            break;
        case SETTINGS_DO_DELETE:
            responseMessage = accessPointSettingsController.deleteAccessPoint(sid, body);
            break;
        case SETTINGS_IS_DELETION_DONE:
            responseMessage = accessPointSettingsController.isDeletionDone(sid, body);
            break;
        default:
            // Throwing here means no reply is sent, so the requester never receives an answer for
            // an unknown command.
            throw new UnsupportedOperationException("The command type " + command + " is not valid.");
        }

        // Reply with the request response
        message.reply(responseMessage);
    }

    /**
     * Handle management JSON over HTTP response
     * 
     * @param message The JSON message with the command and payload
     */
    public void handleManagementResponse(Message<JsonObject> message) {
        // Commands other than the two below are ignored. A missing "command" fails the string
        // switch with a null pointer.
        String command = message.body().getString("command");

        // Perform selected action
        switch (command) {
        case "list.known.gateways":
            accessPoints = message.body().getJsonObject("gateway.list");
            break;

        case "gateway.router.assign":
            // A response without "error.code" stores null, which every lookup treats the same as
            // "no error".
            String accessPointId = message.body().getString("id");
            String errorCode = message.body().getString("error.code");

            // Update error code
            accessPointIdToErrorCodeMap.put(accessPointId, errorCode);
            break;
        }
    }

    @Override
    public void requestKnownAccessPoint() {
        JsonObject request = new JsonObject();
        request.put("command", "list.known.gateways");

        // Send the request
        vertx.eventBus().send("access.point.management.http.request", request);
    }

    @Override
    public void setAccessPointName(String id, String name) {
        JsonObject request = new JsonObject();
        request.put("command", "set.gateway.name");
        request.put("id", id);
        request.put("name", name);

        // Send the request
        vertx.eventBus().send("access.point.management.http.request", request);
    }

    @Override
    public void setAccessPointType(String id, String type) {
        JsonObject request = new JsonObject();
        request.put("command", "set.gateway.type");
        request.put("id", id);
        request.put("type", type);

        // Send the request
        vertx.eventBus().send("access.point.management.http.request", request);
    }

    @Override
    public Map<String, HttpAccessPoint> getKnownAccessPoints() {
        // A new map with new HttpAccessPoint objects is built on every call, so changes to the
        // result do not reach the cached JSON list.
        Map<String, HttpAccessPoint> accessPoints = new HashMap<>();

        // Convert JSON access point list to HTTPAccessPoint objects
        for (String accessPointId : this.accessPoints.fieldNames()) {

            JsonObject accessPoint = this.accessPoints.getJsonObject(accessPointId);
            HttpAccessPoint httpAccessPoint = new HttpAccessPoint(accessPointId);
            // Defaults to "" so the LAN type check below never sees null.
            String type = accessPoint.getString("type", "");
            httpAccessPoint.setType(type);
            httpAccessPoint.setName(accessPoint.getString("name"));
            httpAccessPoint.setActive(accessPoint.getBoolean("active", false));
            httpAccessPoint.setPrimary(accessPoint.getBoolean("primary", false));

            // Assign IP only for devices with LAN interface
            boolean isLanAccessPoint = type.equalsIgnoreCase("HmIPW-DRAP")
                    || type.equalsIgnoreCase("HMIP-HAP");
            if (isLanAccessPoint) {
                httpAccessPoint
                        .setIp(accessPoint.getString("ip", NOT_AVAILABLE));
            } else {
                httpAccessPoint.setIp("");
            }

            httpAccessPoint
                    .setVersion(accessPoint.getString("version", NOT_AVAILABLE));
            httpAccessPoint.setVersionCoprocessor(
                    accessPoint.getString("version2", NOT_AVAILABLE));

            accessPoints.put(accessPointId, httpAccessPoint);
        }

        return accessPoints;
    }

    @Override
    public String getPrimaryAccessPointId() {
        // The first entry with "primary" true wins, in the list's iteration order. Entries without
        // the flag count as non-primary.
        for (String accessPointId : accessPoints.fieldNames()) {
            JsonObject accessPoint = accessPoints.getJsonObject(accessPointId);

            if (accessPoint.getBoolean("primary", false)) {
                // Return primary access point
                return accessPointId;
            }
        }

        // Return CRRFD SGTIN as fallback
        return ServiceProperties.get("Crrfd.SGTIN");
    }

    @Override
    public boolean isPrimaryAccessPointSearchable() {
        String legacyReplacementUrl = ServiceProperties.get("Legacy.ReplacementURL", DEFAULT_LEGACY_URL_LOCALHOST);

        // The primary access point is only searchable if no legacy CCU
        // replacement URL other than localhost is defined
        if (DEFAULT_LEGACY_URL_LOCALHOST.equals(legacyReplacementUrl)) {
            return true;
        }

        return false;
    }

    @Override
    public String getCrrfdUrl() {

        // Check if legacy CCU is defined and need to be contacted directly
        if (!isPrimaryAccessPointSearchable()) {
            // Use directly the legacy CCU URL for CRRFD
            return String.format("ws://%s:%d", ServiceProperties.get("Legacy.ReplacementURL", DEFAULT_LEGACY_URL_LOCALHOST),
                    ServiceProperties.getInt("AccessPoint.WebSocket.Port", 9292));
        }

        // Contact primary access point
        return String.format("ws://%s:%d", getPrimaryAccessPointId(),
                ServiceProperties.getInt("AccessPoint.WebSocket.Port", 9292));
    }

    @Override
    public String getFirmwareUpdateServerUrl() {
        return ServiceProperties.get("IPServices.Firmware.Update.URL", "");
    }

    @Override
    public void addAccessPointAsRouter(String id, String localKey, boolean localKeyIsHex) {
        // Clear old status
        accessPointIdToErrorCodeMap.remove(id);

        JsonObject request = new JsonObject();
        request.put("command", "gateway.router.assign");
        request.put("id", id);
        request.put("id.primary", getPrimaryAccessPointId());

        // Local key is only sent if defined
        if (!localKey.isEmpty()) {
            String localKeyHex;
            
            if (localKeyIsHex) {
                // Local key is already in hex
                localKeyHex = localKey;
            } else {
                // Local key is a key string, convert to hexstring
                localKeyHex = ByteArrayUtils.getHexString(ByteArrayUtils.convertKeyStringToBytes(localKey));
            }
            request.put("local.key", localKeyHex);
        }

        // Send the request
        vertx.eventBus().send("access.point.management.http.request", request);
    }

    @Override
    public boolean isAccessPointAsRouterAcknowledged(String accessPointId) {
        // Check if an error has been received
        if (accessPointIdToErrorCodeMap.get(accessPointId) == null) {
            // Check if access point is listed and active
            JsonObject accessPoint = accessPoints.getJsonObject(accessPointId);
            if (accessPoint != null) {
                return accessPoint.getBoolean("active", false);
            }
        }

        return false;
    }

    @Override
    public void removeAccessPointAsRouter(String id) {
        // Clear old status
        accessPointIdToErrorCodeMap.remove(id);

        JsonObject request = new JsonObject();
        request.put("command", "gateway.router.remove");
        request.put("id", id);
        request.put("id.primary", getPrimaryAccessPointId());

        // Send the request
        vertx.eventBus().send("access.point.management.http.request", request);
    }

    @Override
    public boolean isAccessPointDeletionAcknowledged(String accessPointId) {
        // Check if an error has been received
        if (accessPointIdToErrorCodeMap.get(accessPointId) == null) {
            // Check if access point is not listed anymore
            JsonObject accessPoint = accessPoints.getJsonObject(accessPointId);
            // Counts as deleted as soon as the ID is absent from the cached list. If no list
            // response has arrived yet, the list is empty and this returns true at once unless an
            // error code is recorded.
            if (accessPoint == null) {
                return true;
            }
        }

        return false;
    }
    
    @Override
    public String getAccessPointAsRouterErrorCode(String accessPointId) {
        // Returns null when no error was received or it was cleared by a new assign or remove
        // request.
        return accessPointIdToErrorCodeMap.get(accessPointId);
    }

    @Override
    public void startAccessPointUpdate(String id) {
        JsonObject request = new JsonObject();
        request.put("command", "start.router.update");
        request.put("id", id);
        request.put("id.primary", getPrimaryAccessPointId());

        // Send the request
        vertx.eventBus().send("access.point.management.http.request", request);        
    }
}
