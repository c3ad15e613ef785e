package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.FirmwareVersion;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUCommandType;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUGenericDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The firmware update subsystem (CoreVerticleIdentifier.VERTICLE_RFD_FIRMWARE_UPDATE_SUBSYSTEM). It takes the
 * {@link OTAUGenericDeviceCommandDTO} commands on "firmware.update.subsystem.command". START_UPDATE makes the update
 * of a device that is READY_FOR_UPDATE pending (DO_UPDATE_PENDING) and answers the caller with RESPONSE_ACK; an
 * unknown device is answered with UNKNOWN_DEVICE, any other command or state with RESPONSE_NAK.
 * <p>
 * A pending update is carried out as soon as the device can be reached: at once for a device that listens all the
 * time, else when it next reports a status (RECEIVED_STATUS_DATA on "backend.notification.hmip"). The device is
 * PERFORMING_UPDATE while the image that {@link FirmwareUpdateLoaderWorker} loaded for its type is sent in
 * {@link OTAUFrame}s (layout there), one transaction after the other: the blocks on the access point's OTAU interval,
 * the end of the interval, the last frame. When the device answers that with the image's version, the version is its
 * firmware and it is UP_TO_DATE; a transaction that fails (RESPONSE_NAK, e.g. the device does not answer) or another
 * version counts the device's OTAU errors and makes it READY_FOR_UPDATE again. Each new state is persisted and
 * notified (DEVICE_UPDATE_STATE_CHANGED on "backend.notification.hmip").
 */
public class FirmwareUpdateSubsystem extends AbstractVerticle {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(FirmwareUpdateSubsystem.class);

	/** The caller id of the transactions of a transfer. */
	private static final String CALLER_ID = "firmware.update";

	/** Bytes of the image in one OTAU frame. */
	private static final int BLOCK_SIZE = 16;

	/** The running transfers, by the request id of their transactions. */
	private final Map<Integer, Transfer> transfers = new HashMap<>();

	private int lastRequestId;

	/** A running transfer; its step is the block that is sent, then the end of the interval, then the last frame. */
	private static class Transfer {
		final ShareableHMIPAccessPoint accessPoint;
		final ShareableHMIPDevice device;
		final byte[] image;
		final int blockCount;
		int step;

		Transfer(ShareableHMIPAccessPoint accessPoint, ShareableHMIPDevice device, byte[] image) {
			this.accessPoint = accessPoint;
			this.device = device;
			this.image = image;
			this.blockCount = (image.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
		}
	}

	@Override
	public void start() throws Exception {
		super.start();
		vertx.eventBus().<JsonObject>consumer("firmware.update.subsystem.command", this::handleCommand);
		vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", this::handleNotification);
	}

	private void handleCommand(Message<JsonObject> message) {
		OTAUGenericDeviceCommandDTO command = new OTAUGenericDeviceCommandDTO();
		command.init(message.body());
		ShareableHMIPDevice device = vertx.sharedData()
				.<String, ShareableHMIPDevice>getLocalMap("devicemanagement.hmip.devices").get(command.getDeviceId());

		BackendNotificationType result = BackendNotificationType.RESPONSE_NAK;
		if (device == null) {
			result = BackendNotificationType.UNKNOWN_DEVICE;
		} else if (command.getCommandType() == OTAUCommandType.FIRMWARE_UPDATE_COMMAND_START_UPDATE
				&& device.getUpdateState() == HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE) {
			setUpdateState(command.getAccessPointId(), device, HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING);
			result = BackendNotificationType.RESPONSE_ACK;
		}
		logger.debug("AP {}: {} for device {}: {}", command.getAccessPointId(), command.getCommandType(),
				command.getDeviceId(), result);
		vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(command.getAccessPointId(),
				command.getCallerId(), command.getRequestId(), result).toJson());
		if (result == BackendNotificationType.RESPONSE_ACK && device.isReachable()) {
			startUpdate(command.getAccessPointId(), device);
		}
	}

	/** A sleeping device that reports a status is awake; a transaction of a transfer has ended. */
	private void handleNotification(Message<JsonObject> message) {
		DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO();
		notification.init(message.body());
		BackendNotificationType type = notification.getNotificationType();
		if (type == BackendNotificationType.RECEIVED_STATUS_DATA && notification.getValues() != null
				&& !notification.getValues().keySet().equals(Collections.singleton("CONFIG_PENDING"))) {
			ShareableHMIPDevice device = vertx.sharedData()
					.<String, ShareableHMIPDevice>getLocalMap("devicemanagement.hmip.devices").get(notification.getDeviceId());
			if (device != null && device.getUpdateState() == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING) {
				startUpdate(notification.getAccessPointId(), device);
			}
			return;
		}
		Transfer transfer = CALLER_ID.equals(notification.getCallerId()) ? transfers.get(notification.getRequestId()) : null;
		if (transfer == null) {
			return;
		}
		int version = transfer.device.getAvailableFirmwareVersion();
		if (type == BackendNotificationType.RESPONSE_ACK && transfer.step <= transfer.blockCount) {
			transfer.step++;
			send(transfer, notification.getRequestId());
		} else if (type == BackendNotificationType.RESPONSE_ACK && transfer.device.getFirmwareVersion() == version) {
			transfers.remove(notification.getRequestId());
			logger.info("AP {}: device {} runs firmware {} now", transfer.accessPoint.getID(), transfer.device.getID(),
					new FirmwareVersion(version));
			setUpdateState(transfer.accessPoint.getID(), transfer.device, HMIPDeviceFirmwareUpdateState.UP_TO_DATE);
		} else if (type == BackendNotificationType.RESPONSE_ACK || type == BackendNotificationType.RESPONSE_NAK) {
			transfers.remove(notification.getRequestId());
			logger.warn("AP {}: firmware update of device {} failed at step {} of {}", transfer.accessPoint.getID(),
					transfer.device.getID(), transfer.step + 1, transfer.blockCount + 2);
			transfer.device.incrementOtauErrorCount();
			if (transfer.step < transfer.blockCount) {
				queue(transfer.accessPoint,
						TransactionTaskFactory.createCancelOTAUIntervallTransaction(transfer.accessPoint, CALLER_ID, -1));
			}
			setUpdateState(transfer.accessPoint.getID(), transfer.device, HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);
		}
	}

	/** Starts sending the image of the device's type (PERFORMING_UPDATE), if it is loaded and the access point known. */
	private void startUpdate(String accessPointId, ShareableHMIPDevice device) {
		byte[] image = vertx.sharedData().<DeviceTypeMapKey, byte[]>getLocalMap(FirmwareUpdateLoaderWorker.IMAGES)
				.get(new DeviceTypeMapKey(device.getDeviceType()));
		ShareableHMIPAccessPoint accessPoint = vertx.sharedData()
				.<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(accessPointId);
		if (image == null || accessPoint == null) {
			logger.warn("AP {}: no firmware image or access point for the update of device {}", accessPointId,
					device.getID());
			return;
		}
		setUpdateState(accessPointId, device, HMIPDeviceFirmwareUpdateState.PERFORMING_UPDATE);
		Transfer transfer = new Transfer(accessPoint, device, image);
		transfers.put(++lastRequestId, transfer);
		send(transfer, lastRequestId);
	}

	/** Queues the transaction of the transfer's step. */
	private void send(Transfer transfer, int requestId) {
		ShareableHMIPAccessPoint accessPoint = transfer.accessPoint;
		Transaction transaction;
		if (transfer.step < transfer.blockCount) {
			byte[] block = Arrays.copyOfRange(transfer.image, transfer.step * BLOCK_SIZE,
					Math.min(transfer.image.length, (transfer.step + 1) * BLOCK_SIZE));
			transaction = TransactionTaskFactory.createNewOTAUOnIntervallTransaction(accessPoint, frame(transfer, false,
					ByteBuffer.allocate(4 + block.length).putShort((short) transfer.step)
							.putShort((short) transfer.blockCount).put(block).array()),
					CALLER_ID, requestId, transfer.step == 0);
		} else if (transfer.step == transfer.blockCount) {
			transaction = TransactionTaskFactory.createCancelOTAUIntervallTransaction(accessPoint, CALLER_ID, requestId);
		} else {
			transaction = TransactionTaskFactory.createNewOTAUTransaction(accessPoint, frame(transfer, true,
					ByteBuffer.allocate(7).putShort((short) transfer.blockCount).putShort((short) transfer.blockCount)
							.put(ByteArrayUtils.getBytes(transfer.device.getAvailableFirmwareVersion(), 3)).array()),
					CALLER_ID, requestId, Collections.singletonList(transfer.device));
		}
		queue(accessPoint, transaction);
	}

	private void queue(ShareableHMIPAccessPoint accessPoint, Transaction transaction) {
		if (accessPoint.getTransactionManager().addTransaction(transaction)) {
			vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
		}
	}

	private static OTAUFrame frame(Transfer transfer, boolean responseRequested, byte[] data) {
		return new OTAUFrame(new ApplicationHeader(new byte[3], ByteArrayUtils.getBytes(transfer.device.getAddress()),
				transfer.accessPoint.getApplicationSequenceNumber(), responseRequested),
				transfer.device.getListenerMode(), data);
	}

	/** Sets, persists and notifies the update state of the device. */
	private void setUpdateState(String accessPointId, ShareableHMIPDevice device, HMIPDeviceFirmwareUpdateState state) {
		device.setUpdateState(state);
		vertx.eventBus().send("persistence.hmip", new PersistenceDeviceCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID()).toJson());
		vertx.eventBus().publish("backend.notification.hmip", new DeviceUpdateStateNotificationDTO(accessPointId,
				device.getID(), "event", -1, BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED, state.name()).toJson());
	}
}
