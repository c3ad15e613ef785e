package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.handler.SendPendingConfigurationResponseHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.Collections;

/**
 * Changes the configuration of devices that do not listen all the time
 * (CoreVerticleIdentifier.VERTICLE_DEVICE_CONFIGURATION_CHANGER): a configuration set on such a device stays
 * pending in the persistence; when the device reports a status (RECEIVED_STATUS_DATA on
 * "backend.notification.hmip") it is awake, and the pending configuration of each of its channels is loaded and
 * sent to it ({@link SendPendingConfigurationResponseHandler}). The device's confirmation ends the pending state.
 */
public class DeviceConfigurationChanger extends AbstractVerticle {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceConfigurationChanger.class);

    @Override
    public void start() throws Exception {
        super.start();
        vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", this::handleNotification);
    }

    private void handleNotification(Message<JsonObject> message) {
        DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO();
        notification.init(message.body());
        if (notification.getNotificationType() != BackendNotificationType.RECEIVED_STATUS_DATA
                || notification.getValues() == null
                || notification.getValues().keySet().equals(Collections.singleton("CONFIG_PENDING"))) {
            return; // no status the device sent itself
        }
        IDevice device = vertx.sharedData().<String, IDevice>getLocalMap("devicemanagement.hmip.devices")
                .get(notification.getDeviceId());
        ShareableHMIPAccessPoint accessPoint = vertx.sharedData()
                .<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints")
                .get(notification.getAccessPointId());
        if (device == null || accessPoint == null || device.isReachable() || !device.isDeviceConfigPending()) {
            return;
        }
        logger.debug("AP {}: device {} is awake, sending its pending configuration", accessPoint.getID(), device.getID());
        for (int channelIndex = 0; channelIndex < device.getChannelList().size(); channelIndex++) {
            final int channel = channelIndex;
            PersistenceDeviceChannelCommandDTO command = new PersistenceDeviceChannelCommandDTO(
                    PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION, device.getID(), channel);
            vertx.eventBus().<JsonObject>send("persistence.hmip", command.toJson(), reply -> {
                if (reply.succeeded() && !reply.result().body().isEmpty()) {
                    new SendPendingConfigurationResponseHandler(vertx, channel, device, accessPoint, "event", -1)
                            .handle(reply);
                }
            });
        }
    }
}
