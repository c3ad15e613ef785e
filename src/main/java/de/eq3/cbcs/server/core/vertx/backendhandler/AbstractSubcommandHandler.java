package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.backend.WrongAccessPointException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

/**
 * The common part of the backend subcommand handlers: the persistence, the
 * backend notifications, the writer and the device lookup.
 */
public abstract class AbstractSubcommandHandler {

    /** The Vert.x instance. */
    protected final Vertx vertx;

    /**
     * Constructor.
     *
     * @param vertx Vertx instance
     */
    public AbstractSubcommandHandler(final Vertx vertx) {
        this.vertx = vertx;
    }

    /**
     * Sends a command to the persistence ("persistence.hmip").
     *
     * @param command the JSON of a persistence command DTO
     */
    protected void sendPersistenceCommandObject(JsonObject command) {
        vertx.eventBus().send("persistence.hmip", command);
    }

    /**
     * Sends a command to the persistence ("persistence.hmip") and hands its reply on.
     *
     * @param command      the JSON of a persistence command DTO
     * @param replyHandler gets the persistence's reply
     */
    protected void sendPersistenceCommandObject(JsonObject command,
            Handler<AsyncResult<Message<JsonObject>>> replyHandler) {
        vertx.eventBus().send("persistence.hmip", command, replyHandler);
    }

    /**
     * Publishes a notification to the backends ("backend.notification.hmip").
     *
     * @param notification the JSON of a notification DTO
     */
    protected void sendBackendResponseObject(JsonObject notification) {
        vertx.eventBus().publish("backend.notification.hmip", notification);
    }

    /**
     * @return the JSON of an access point notification
     */
    protected JsonObject createBackendNotificationMessage(String accessPointID, String callerID, int requestID,
            BackendNotificationType notificationType) {
        return new AccessPointNotificationDTO(accessPointID, callerID, requestID, notificationType).toJson();
    }

    /**
     * Starts the writer of the access point ("rf.out.hmip") for its queued transactions.
     *
     * @param accessPoint the access point
     */
    protected void startTransaction(ShareableHMIPAccessPoint accessPoint) {
        vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
    }

    /**
     * @param accessPoint the access point
     * @param deviceID    the device id
     * @return the device, or null if it is not included
     * @throws WrongAccessPointException if the device belongs to another access point
     */
    public IDevice getDevice(ShareableHMIPAccessPoint accessPoint, String deviceID)
            throws WrongAccessPointException {
        IDevice device = vertx.sharedData().<String, IDevice>getLocalMap("devicemanagement.hmip.devices").get(deviceID);
        if (device != null && device.getAccessPoint() != null
                && !accessPoint.getID().equals(device.getAccessPoint().getID())) {
            throw new WrongAccessPointException(deviceID, accessPoint.getID());
        }
        return device;
    }
}
