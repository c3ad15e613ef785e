/*
 * Consumes key server responses for joining HmIP devices and turns each one into either an
 * inclusion accept or a rejection on the matching access point, which is looked up in a Vert.x
 * shared local map. The accept path sets the device's inclusion state, builds a
 * DeviceInclusionAcceptFrame carrying a freshly computed MAC sequence number, and queues an accept
 * transaction followed by an unsolicited route response transaction. The reject path drops the
 * device from the inclusion white list, publishes a rejection notification and queues an exclude
 * transaction. In both paths the RF output worker is signalled only when addTransaction returns
 * true.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.NetworkManagementHeader;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

@WaitForCondition("persistent.data.loaded")
public class DeviceInclusionAcceptHandler extends AbstractVerticle implements Handler<Message<JsonObject>> {

	static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceInclusionAcceptHandler.class);

	@Override
	public void start() throws Exception {
		super.start();
		// Registers this verticle as its own consumer, so every message on the key server response
		// queue is handled by handle on the verticle's context.
		vertx.eventBus().consumer(EventBusObjectIdentifier.QUEUE_KEYSERVER_RESPONSE_HMIP, this);
	}

	@Override
	public void handle(Message<JsonObject> message) {

		// The DTO is filled from the JSON body through init; every field used below comes from
		// that body.
		InclusionKeyServerResponseDTO responseDTO = new InclusionKeyServerResponseDTO();
		responseDTO.init(message.body());
		final String accessPointID = responseDTO.getAccessPointId();
		LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData()
				.getLocalMap(EventBusObjectIdentifier.SHARED_MAP_HMIP_ACCESSPOINTID_ACCESSPOINT);
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointID);
		// A response for an access point that is absent from the shared map is dropped with only
		// an error log.
		if (accessPoint != null) {
			if (responseDTO.isAccepted()) {
				handleAcceptedDevice(responseDTO, accessPointID, accessPoint);
			} else {
				handleNotAcceptedDevice(responseDTO, accessPointID, accessPoint);
			}
		} else {
			logger.error("AP {}: No AccessPoint found", accessPointID);
		}
	}

	private void handleNotAcceptedDevice(InclusionKeyServerResponseDTO responseDTO, final String accessPointID,
			ShareableHMIPAccessPoint accessPoint) {
		// device not accepted
		// remove from white list
		String deviceId = ByteArrayUtils.getHexString(responseDTO.getJoiningDeviceSgtin());
		// The white list is keyed by the hex string of the joining device's SGTIN. The device
		// lookup below uses the hex of the new address instead, so the two steps use different
		// identifiers.
		accessPoint.removeFromInclusionWhiteList(deviceId);
		INotificationDTO notificationDTO = new DeviceNotificationDTO(accessPointID, deviceId,
				"event", -1,
				BackendNotificationType.DEVICE_INCLUSION_REJECTED);
		// publish delivers to every subscriber of the notification address, unlike the
		// point-to-point send used in startTransaction.
		vertx.eventBus().publish("backend.notification.hmip", notificationDTO.toJson());

		// Remove System_Device
		byte[] newAdr = responseDTO.getJoiningDeviceNewAddress();
		String jdAddress = ByteArrayUtils.getHexString(newAdr);
		IDevice device = accessPoint.getDevice(jdAddress);
		if (device != null) {
			// The state is changed before the transaction is built. If creation throws, the state
			// stays TO_BE_EXCLUDED and only a trace is logged.
			device.setInclusionState(InclusionState.TO_BE_EXCLUDED);
			TransactionManager transactionManager = accessPoint.getTransactionManager();
			try {
				Transaction transaction = TransactionTaskFactory.createExcludeTransaction(vertx, accessPoint, device,
						false, "event", -1);
				if (transactionManager.addTransaction(transaction)) {
					startTransaction(accessPointID);
				}
			} catch (InvalidParameterLengthException ex) {
				logger.trace("AP {}: Device {} rejected could not create transaction for removing", accessPointID,
						device.getID());
			}

		}
	}

	private void handleAcceptedDevice(InclusionKeyServerResponseDTO responseDTO, final String accessPointID,
			ShareableHMIPAccessPoint accessPoint) {
		// device accepted
		byte[] newAdr = responseDTO.getJoiningDeviceNewAddress();
		String jdAddress = ByteArrayUtils.getHexString(newAdr);
		IDevice device = accessPoint.getDevice(jdAddress);
		if (device != null) {
			// Both re-inclusion states map to REINCLUDE_ACCEPTED. INCLUDED returns early, so a
			// repeated key server response sends no second accept frame. Any other state becomes
			// ACCEPTED.
			switch (device.getInclusionState()) {
				case REINCLUDE_ACCEPTED:
				case REINCLUDE_REQUESTED:
					device.setInclusionState(InclusionState.REINCLUDE_ACCEPTED);
					break;
				case INCLUDED:
					logger.trace("AP {}: Device {} already included, maybe duplicated key server requests",
							accessPoint.getID(), device.getID());
					return;
				default:
					device.setInclusionState(InclusionState.ACCEPTED);
					break;
			}

			// device with new adr found
			logger.trace("Accepting device inclusion request");
			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: Inclusion {}: Step 4.0.1 Accept device, Router {}", accessPoint.getID(),
						device.getID(), (responseDTO.getJoiningDeviceRouterAddress() != null)
								? ByteArrayUtils.getHexString(responseDTO.getJoiningDeviceRouterAddress()) : "null");
			}
			TransactionManager transactionManager = accessPoint.getTransactionManager();
			// Master key mode is the default; local key mode is used only when the response says
			// so.
			InclusionKeyMode inclusionKeyMode = InclusionKeyMode.VIA_DEVICE_MASTER_KEY;
			if (responseDTO.isLocalKeyMode()) {
				inclusionKeyMode = InclusionKeyMode.VIA_DEVICE_LOCAL_KEY;
			}

			// The counter is written as 4 bytes. For example, a value of 201 becomes the frame's
			// new MAC sequence number.
			byte[] newMACSequenceNumber = ByteArrayUtils.getBytes(getNewSecurityCounterOfDevice(device), 4);
			DeviceInclusionAcceptFrame deviceInclusionAcceptFrame = new DeviceInclusionAcceptFrame(new byte[3],
					responseDTO.getJoiningDeviceAddress(), inclusionKeyMode, responseDTO.getKeyServerNonce(),
					responseDTO.getOneTimeKeyMic(), responseDTO.getOneTimeKey(),
					responseDTO.getJoiningDeviceEncryptedNetworkKey(), newAdr, newMACSequenceNumber,
					responseDTO.getNetworkKeyMic());
			// For routed inclusion, the IP destination stays the joining device, the link
			// destination becomes the router, and the header is flagged FIRST_ROUTED. Without a
			// router address, the header is left as the frame constructor built it.
			if (responseDTO.getJoiningDeviceRouterAddress() != null) {
				NetworkManagementHeader networkManagementHeader = (NetworkManagementHeader) deviceInclusionAcceptFrame
						.getHeader();
				networkManagementHeader.setIPDestination(responseDTO.getJoiningDeviceAddress());
				networkManagementHeader.setDestination(responseDTO.getJoiningDeviceRouterAddress());
				networkManagementHeader.setIpAddressExtensionControl(IPAddressExtensionControl.FIRST_ROUTED);
			}

			try {
				// The route response transaction is added whether or not the accept transaction
				// started, and its addTransaction result is ignored. If either factory call
				// throws, the route response is not queued; when the accept factory is the one
				// that throws, no transaction is queued at all.
				if (transactionManager.addTransaction(TransactionTaskFactory.createInclusionAcceptTransaction(newAdr,
						responseDTO.getOperationMode(), deviceInclusionAcceptFrame, device,
						"event", responseDTO.getJoiningDeviceRouterAddress()))) {
					startTransaction(accessPointID);
					if (logger.isDebugEnabled()) {
						logger.debug("AP {}: Inclusion {}: Step 4.0.2.1 Accept device transaction started",
								accessPoint.getID(), device.getID());
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("AP {}: Inclusion {}: Step 4.0.2.2 Accept device transaction !idle",
								accessPoint.getID(), device.getID());
					}
				}
				// queued after the accept transaction
				transactionManager
						.addTransaction(TransactionTaskFactory.createUnsolicitedRouteResponseTransaction(device,
								responseDTO.getOperationMode(),
								"event", responseDTO.getJoiningDeviceRouterAddress()));
			} catch (InvalidParameterLengthException e) {
				logger.debug("AP {}: Inclusion {}: Step 4.0.2 Could not initiate InclusionAccept {}",
						accessPoint.getID(), device.getID(), e.getMessage());
			}
		} else {
			logger.error("AP {}: Unknown device. Address={}", accessPoint.getID(), jdAddress);
		}
	}

	/**
	 * Computes a new security counter for the device from the time since its
	 * first inclusion, at least 100 above its stored security counter.
	 * 
	 * @param device
	 * @return the new security counter
	 */
	public static int getNewSecurityCounterOfDevice(IDevice device) {
		// Elapsed milliseconds since first inclusion are divided by 300 and then 1 is added.
		// Example: 60000 ms gives 200 + 1 = 201. With a stored counter of 50 the floor is 150, so
		// the result is 201; with a stored counter of 500 the result is 600.
		long timeDiff = System.currentTimeMillis() - device.getFirstInclusionTimestamp();
		timeDiff = timeDiff / 300;
		timeDiff += 1;
		long value = Math.max(timeDiff, device.getSecurityCounter() + 100);
		// The cast to int keeps only the low 32 bits if the long exceeds the int range.
		return (int) value;
	}

	private void startTransaction(final String accessPointID) {
		// send delivers to a single consumer of the RF output queue, which receives the access
		// point ID to start working on its queued transactions.
		vertx.eventBus().send(EventBusObjectIdentifier.QUEUE_RF_OUT_HMIP, new StartWorkerDTO(accessPointID).toJson());
	}

}
