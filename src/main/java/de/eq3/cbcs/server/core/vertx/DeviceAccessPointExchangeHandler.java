/*
 * Moves every device from one access point to another on request. Each command is decoded, both
 * access points are looked up in the shared local map, and the devices are shifted between their
 * device maps in place. A reallocation transaction is queued for each device, and both access
 * points are then sent for saving. Each command, accepted or rejected, ends with one published
 * notification instead of a reply to the sender.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointExchangeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointExchangeNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;

/**
 * The access point exchange (CoreVerticleIdentifier.VERTICLE_DEVICE_ACCESSPOINT_EXCHANGE): takes the
 * {@link AccessPointExchangeCommandDTO} on "rfd.device.accesspoint.change" and moves all devices of the old access
 * point to the new one: each becomes a link partner of the new access point's coprocessor and is persisted (a
 * reallocation transaction), and both access points are persisted. The result is
 * RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL, or _REJECTED when an access point is unknown or both are the same.
 */
public class DeviceAccessPointExchangeHandler extends AbstractVerticle {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceAccessPointExchangeHandler.class);

    @Override
    public void start() throws Exception {
        super.start();
        // Registered once at start; the handler sends no reply, so a caller learns the outcome
        // only from the notification.
        vertx.eventBus().<JsonObject>consumer("rfd.device.accesspoint.change", this::handleExchange);
    }

    private void handleExchange(Message<JsonObject> message) {
        AccessPointExchangeCommandDTO command = new AccessPointExchangeCommandDTO();
        command.init(message.body());
        LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.accesspoints");
        ShareableHMIPAccessPoint oldAccessPoint = accessPoints.get(command.getAccessPointId());
        ShareableHMIPAccessPoint newAccessPoint = accessPoints.get(command.getNewAccessPointId());
        BackendNotificationType result = BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED;
        // An unknown id makes get return null; the reference check rejects a command whose two ids
        // resolve to the same access point object.
        if (oldAccessPoint != null && newAccessPoint != null && oldAccessPoint != newAccessPoint) {
            // Iterates over a copy, since the loop removes entries from the same device map.
            for (HMIPDevice device : new ArrayList<>(oldAccessPoint.getDeviceMap().values())) {
                oldAccessPoint.getDeviceMap().remove(device.getAddress());
                newAccessPoint.addDevice(device);
                // The start message for the writer goes out only when the transaction manager
                // accepts the transaction, so three devices give up to three messages.
                if (newAccessPoint.getTransactionManager().addTransaction(TransactionTaskFactory
                        .createReallocateDeviceTransaction(newAccessPoint, device, command.getCallerId(), true))) {
                    vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(newAccessPoint.getID()).toJson());
                }
            }
            // Runs after all moves so that both saved access points hold their final device maps.
            for (ShareableHMIPAccessPoint accessPoint : new ShareableHMIPAccessPoint[] { oldAccessPoint, newAccessPoint }) {
                vertx.eventBus().send("persistence.hmip", new PersistenceAccessPointCommandDTO(
                        PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, accessPoint.getID()).toJson());
            }
            // Set even when some transactions were not accepted.
            result = BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL;
        }
        logger.debug("AP {}: exchange with {}: {}", command.getAccessPointId(), command.getNewAccessPointId(), result);
        // Carries the command's own ids and request id so that the caller can match the outcome to
        // its request.
        vertx.eventBus().publish("backend.notification.hmip", new AccessPointExchangeNotificationDTO(
                command.getAccessPointId(), command.getCallerId(), command.getRequestId(), result,
                command.getNewAccessPointId()).toJson());
    }
}
