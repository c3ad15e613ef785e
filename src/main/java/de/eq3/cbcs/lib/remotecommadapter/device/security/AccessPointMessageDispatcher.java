/*
 * Vert.x verticle that carries encrypted traffic between Access Point WebSocket connections and
 * the rest of the event bus. On "access.point.keys.get" it creates a channel key and two security
 * counters per WebSocket handler id in shared local maps. Incoming frames on
 * "access.point.incoming.enc" are counter-checked, decrypted and MIC-verified with that key, then
 * either consumed here (connection confirm, key press, firmware info, configuration) or published
 * to "access.point.incoming". Outgoing payloads on "access.point.outgoing" are mapped from SGTIN
 * to handler id, encrypted, and sent to that handler id as an event bus address. Key generation
 * must happen for a handler id before any frame in either direction, since both paths read its key
 * and counters.
 */
package de.eq3.cbcs.lib.remotecommadapter.device.security;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IVersionInformation;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteInitialCommAdapter;
import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFirmwareParser;
import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.lib.remotecommadapter.device.protocol.DeviceConfigurationEncoder;
import de.eq3.cbcs.lib.remotecommadapter.device.protocol.DeviceConfigurationParameter;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointRouterCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointFirmwareInformationNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointKeyPressNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * Verticle for dispatching messages from and to an Access Point actor.
 */
@WaitForCondition("persistent.data.loaded")
public class AccessPointMessageDispatcher extends AbstractVerticle {

	/**
	 * Sender id placed into every backend notification this verticle publishes.
	 */
	private static final String CALLER_ID = "remoteAdapter";
	/**
	 * Parameter name matched against DeviceConfigurationParameter.getName() when rewriting an
	 * Access Point's configuration; its new value is 2 for the master itself and 1 for any other
	 * Access Point.
	 */
	private static final String PARAMETER_NAME_ROUTER_MODE = "router_mode";
	/**
	 * Parameter whose new value is built from the master Access Point's address during
	 * reconfiguration.
	 */
	private static final String PARAMETER_NAME_CR_RFD_ADDRESS = "cr_rfd_address";
	/**
	 * Parameter set to the master's SGTIN, only for an Access Point that is not its own master.
	 */
	private static final String PARAMETER_NAME_CU_SGTIN = "cu_SNr_or_SGTIN";
	/* Logger */
	private IEQ3Logger logger = EQ3LoggerFactory.getLogger(this.getClass());

	/* Helper for random one-time code */
	private static SecureRandom random = new SecureRandom();
	/* Event Bus */
	private EventBus eventBus;

	/* Local Map to store WebSocketHandlerId to AES channel key */
	private LocalMap<String, byte[]> handlerIdToWSKey;
	/* Local Map to store WebSocketHandlerId to onetime key (can be overwritten) */
	private LocalMap<String, byte[]> handlerIdToOTKey;
	/* Local Map to store WebSocketHandlerId to last used inbound security counter */
	private LocalMap<String, Integer> handlerIdToSecCounterInb;
	/* Local Map to store WebSocketHandlerId to last used outbound security counter */
	private LocalMap<String, Integer> handlerIdToSecCounterOut;
	/* Local Map to store valid SGTIN of Access Points with sending time */
	private LocalMap<String, Long> confirmedAccessPoints;
	/* Local Map to store SGTIN of Access Points to WebSocketHandlerId for lookup */
	private LocalMap<String, String> accessPointLookup;
	/**
	 * Local Map to store a ShareableHMIPAccessPoint for each registered Access
	 * Point.
	 */
	private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
	/**
	 * Local Map to store router mastder access point for each registered Access
	 * Point.
	 */
	private LocalMap<String, String> routerToMasterAccessPointMap;
	/** Access Point to Initial Com Adapter */
	private LocalMap<String, HomeMaticIPTRXRemoteInitialCommAdapter> initialRemoteCommAdapterMap;
	/** Access Point to Com Adapter */
	private LocalMap<String, ICommunicationAdapter> commAdapterMap;

	/* Access Point firmware parser */
	private final AccessPointFirmwareParser versionParser = new AccessPointFirmwareParser();

	/**
	 * Parameter descriptions per SGTIN, stored when the description reply arrives and read back
	 * when the value reply arrives. It is a plain instance HashMap, so only this verticle instance
	 * sees it, and a value reply handled before its description reply finds no entry.
	 */
	private Map<String, Map<String, DeviceConfigurationParameter>> accessPointConfigurationMap = new HashMap<>();

	/* Cloud sgtin */
	private String sgtinCrrfd;
	/**
	 * Byte form of the cloud SGTIN; bytes 8 to 11 go into every nonce, and the full array is
	 * passed as the sender in outgoing frame headers.
	 */
	private byte[] sgtinCrrfdBytes;

	/**
	 * Reads the cloud SGTIN, binds every shared local map by name, then registers the four
	 * consumers. The maps are shared with any other verticle that opens the same names in this
	 * Vert.x instance.
	 */
	@Override
	public void start() {
		// The property value wins over the built-in default when it is configured.
		sgtinCrrfd = ServiceProperties.get("Crrfd.SGTIN", "3014F711A000050000000000");
		sgtinCrrfdBytes = ByteArrayUtils.getBytes(sgtinCrrfd);
		eventBus = vertx.eventBus();

		// get shared data
		handlerIdToWSKey = vertx.sharedData().getLocalMap("access.points.connected.handlerid.wskey");
		// The one-time key is stored but never read back within this class; a later key request
		// for the same handler id overwrites it.
		handlerIdToOTKey = vertx.sharedData().getLocalMap("access.points.connected.handlerid.otkey");
		handlerIdToSecCounterInb = vertx.sharedData()
				.getLocalMap("access.points.connected.handlerid.sec.count.inbound");
		handlerIdToSecCounterOut = vertx.sharedData()
				.getLocalMap("access.points.connected.handlerid.sec.count.outbound");
		confirmedAccessPoints = vertx.sharedData().getLocalMap("access.points.confirmed");
		accessPointLookup = vertx.sharedData().getLocalMap("access.points.connected.sgtin.handlerid");
		// Same map name that performReset reopens and removes the Access Point from, so both see
		// the same registry.
		accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		// Maps an Access Point SGTIN to the SGTIN of its master; an Access Point with no entry is
		// recorded here as its own master on first confirm.
		routerToMasterAccessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.router");
		initialRemoteCommAdapterMap = vertx.sharedData()
				.getLocalMap("access.points.connected.sgtin.initial.com.adapter");
		commAdapterMap = vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");

		// register for actions
		Handler<Message<JsonObject>> generateKeyPair = new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> jsonMsg) {
				handleGenerateKeyPair(jsonMsg);
			}

		};
		Handler<Message<JsonObject>> decryptIncomingMessages = new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> jsonMsg) {
				handleDecryptionOfIncomingFrame(jsonMsg);
			}
		};
		Handler<Message<JsonObject>> encryptOutgoingMessages = new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> jsonMsg) {
				handleEncryptionOfOutgoingCalls(jsonMsg);
			}
		};
		Handler<Message<JsonObject>> preprocessDirectCalls = new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> jsonMsg) {
				handleOutgoingDirectCalls(jsonMsg);
			}
		};

		// Addresses consumed by this verticle; other verticles reach it only through these four
		// names.
		eventBus.consumer("access.point.keys.get", generateKeyPair);
		eventBus.consumer("access.point.incoming.enc", decryptIncomingMessages);
		eventBus.consumer("access.point.outgoing", encryptOutgoingMessages);
		eventBus.consumer("access.point.outgoing.direct.calls", preprocessDirectCalls);
	}

	/**
	 * Consumes messages from "access.point.keys.get" to
	 * <ul>
	 * <li>get keys to handle communication encryption for the specified access
	 * point and</li>
	 * <li>prepare structures with WebSocketHandlerId as search key.</li>
	 * </ul>
	 *
	 * @param jsonMsg
	 *            expects JsonObject within message with property values:
	 *            <ol>
	 *            <li>WebSocketHandlerId: unique identifier of the created
	 *            WebSocket connection</li>
	 *            </ol>
	 */
	private void handleGenerateKeyPair(Message<JsonObject> jsonMsg) {
		// Every map entry below is keyed by this id; the same id is later used as the event bus
		// address for outgoing frames.
		String handlerId = jsonMsg.body().getString("WebSocketHandlerId");

		// Channel key of 16 bytes, used by CbcMacAes for both the payload cipher and the MIC in
		// both directions.
		byte[] webSocketKey = generateRandomBytes(16);
		byte[] oneTimeKey = generateRandomBytes(16);
		// This nonce is only returned to the requester; frame nonces are rebuilt per frame by
		// getEncryptionNonce.
		byte[] nonce = generateRandomBytes(13);

		// store generated keys in local map with WebSocketHandlerId as key
		handlerIdToWSKey.put(handlerId, webSocketKey);
		handlerIdToOTKey.put(handlerId, oneTimeKey);
		// Inbound counter starts at -1 so the first accepted frame may carry counter 0 or higher,
		// because the check below discards any counter not greater than the stored one.
		handlerIdToSecCounterInb.put(handlerId, -1);
		// Outbound counter starts at 1, so the first frame sent on this connection carries counter
		// 1.
		handlerIdToSecCounterOut.put(handlerId, 1);
		if (logger.isTraceEnabled()) {
			logger.trace("SYSTEM: generated keys for communication encryption of Access Point "
					+ "(WebSocket handlerId {})", handlerId);
		}

		JsonObject response = new JsonObject();
		response.put("AccessPointWebSocketKey", webSocketKey);
		response.put("AccessPointOneTimeKey", oneTimeKey);
		response.put("AccessPointNonce", nonce);
		// Replies only to the sender of the request; the keys are not broadcast.
		jsonMsg.reply(response);
	}

	/**
	 * Useful frames will be forwarded as JSONObject to event bus destination
	 * "access.point.incoming" with property "FrameData" of decrypted data. For
	 * some AccessPointFrames a specific handling will be done here.
	 */
	private void handleDecryptionOfIncomingFrame(Message<JsonObject> jsonMsg) {
		byte[] hapFrame = jsonMsg.body().getBinary("FrameData");
		long timestamp = jsonMsg.body().getLong("Timestamp");
		String sgtin = jsonMsg.body().getString("AccessPointId");
		String handlerId = jsonMsg.body().getString("WebSocketHandlerId");
		JsonObject unencryptedPayloadForwardMessage = new JsonObject();
		boolean forwardMessage = true;

		// No counter means no keys were generated for this handler id, so the frame cannot be
		// decrypted and is dropped before any metrics are sent.
		Integer secCntInbIntegerObj = handlerIdToSecCounterInb.get(handlerId);
		if (secCntInbIntegerObj == null) {
			logger.debug("AP {}: security counter not set, frame has been discarded", sgtin);
			return;
		}

		int realCounter = -1;
		try {
			// The security counter is the four bytes at offset 13 of the frame; a frame too short
			// to hold them throws and is dropped.
			realCounter = ByteArrayUtils.readInt(hapFrame, 13, 4);
		} catch (InvalidParameterLengthException iple) {
			logger.trace("Could not decipher data from Access Point with SGTIN " + sgtin, iple);
			return;
		}
		// check security counter
		if (realCounter <= secCntInbIntegerObj) {
			logger.debug("AP {}: invalid security counter, frame has been discarded", sgtin);
			return;
		}
		handlerIdToSecCounterInb.put(handlerId, realCounter);

		// The internal frame type is derived from the first frame byte and decides every branch
		// below.
		int internalFrameType = AccessPointFrameFactory.getFrameType(hapFrame[0]);

		// check if incoming frame is relevant according to FrameType
		if (internalFrameType == AccessPointFrameFactory.HAP_FRAME_CONNECTION_CONFIRM
				|| internalFrameType == AccessPointFrameFactory.HAP_FRAME_PROTOCOL
				|| internalFrameType == AccessPointFrameFactory.HAP_FRAME_FIRMWARE_INFO
				|| internalFrameType == AccessPointFrameFactory.HAP_FRAME_KEY_VISUAL_PRESS
				|| internalFrameType == AccessPointFrameFactory.HAP_FRAME_CONFIGURATION
				|| internalFrameType == AccessPointFrameFactory.HAP_FRAME_ROUTER_CONFIGURATION) {
			// get payload and handle special frames
			byte[] payload;
			// Raw frame-type header bytes; only their first byte feeds the nonce.
			byte[] frameType = AccessPointFrameFactory.getDataFromFrame(hapFrame,
					AccessPointFrameFactory.HEADER_DATA_FRAME_TYPE);
			// For connection confirms a trial decrypt and MIC check runs on a copy first. If the
			// MIC does not match or anything other than InvalidParameterLengthException is thrown,
			// the payload loses its last byte before the common decrypt below; for example a
			// 20-byte payload becomes 19 bytes. On InvalidParameterLengthException the payload is
			// kept unchanged.
			if (internalFrameType == AccessPointFrameFactory.HAP_FRAME_CONNECTION_CONFIRM) {
				payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.FRAME_DATA_CONFIRM);
				try {
					byte[] tempPayload = payload.clone();
					byte[] unencryptedData = tempPayload;

					byte[] nonce = new byte[0];

					// create internal frame header
					byte[] webSocketKey = handlerIdToWSKey.get(handlerId);

					// Inbound nonce order: frame type, then the Access Point SGTIN bytes, then the
					// cloud SGTIN bytes, then the counter.
					nonce = getEncryptionNonce(frameType, ByteArrayUtils.getBytes(sgtin), sgtinCrrfdBytes, realCounter,
							false);

					if (logger.isTraceEnabled()) {
						logger.trace("--> Decipher with NONCE " + ByteArrayUtils.getHexString(nonce));
					}

					byte[] mic = AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.HEADER_DATA_MIC);

					unencryptedData = CbcMacAes.encryptOrDecrypt(webSocketKey, tempPayload, nonce);
					byte[] calculatedMIC = CbcMacAes.calculateMIC(webSocketKey, unencryptedData, nonce);

					if (!Arrays.equals(mic, calculatedMIC)) {
						if (logger.isDebugEnabled()) {
							logger.debug("Mismatch between received MIC (" + ByteArrayUtils.getHexString(mic)
									+ ") and calculated MIC (" + ByteArrayUtils.getHexString(calculatedMIC) + ")");
						}
						// Thrown on purpose so the catch below performs the one-byte trim.
						throw new Exception("Calculated MAC integrity code does not match with received MIC.");
					}

				} catch (InvalidParameterLengthException e) {
				} catch (Exception e) {
					logger.warn(
							"HAP connection confirm with to short encrption length -> workaround remove it if all HAPs up to date");

					byte[] tempPayload = payload.clone();
					payload = new byte[payload.length - 1];
					for (int i = 0; i < (tempPayload.length - 1); i++) {
						payload[i] = tempPayload[i];
					}
				}

				if (logger.isTraceEnabled()) {
					logger.trace("--> Handling 'AccessPointConnectionConfirm' ");
				}

			} else if (internalFrameType == AccessPointFrameFactory.HAP_FRAME_PROTOCOL) {
				payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.FRAME_DATA_PROTOCOL);
				if (logger.isTraceEnabled()) {
					logger.trace("--> Handling 'AccessPointProtocolFrame' ");
				}
			} else if (internalFrameType == AccessPointFrameFactory.HAP_FRAME_KEY_VISUAL_PRESS) {
				payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.FRAME_DATA_KEYPRESS);
				if (logger.isTraceEnabled()) {
					logger.trace("--> Handling 'AccessPointKeyVisualPress' ");
				}
			} else if (internalFrameType == AccessPointFrameFactory.HAP_FRAME_FIRMWARE_INFO) {
				payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.FRAME_DATA_FWINFO);
				if (logger.isTraceEnabled()) {
					logger.trace("--> Handling 'AccessPointFirmwareInfoFrame' ");
				}
			} else if (internalFrameType == AccessPointFrameFactory.HAP_FRAME_CONFIGURATION) {
				// Configuration and router configuration frames use the same payload layout as
				// protocol frames.
				payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.FRAME_DATA_PROTOCOL);
				if (logger.isTraceEnabled()) {
					logger.trace("--> Handling 'AccessPointConfgiurationFrame' ");
				}
			} else if (internalFrameType == AccessPointFrameFactory.HAP_FRAME_ROUTER_CONFIGURATION) {
				payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.FRAME_DATA_PROTOCOL);
				if (logger.isTraceEnabled()) {
					logger.trace("--> Handling 'AccessPointRoutingConfgiurationFrame' ");
				}
			} else {
				payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.FRAME_DATA_PROTOCOL);
				if (logger.isWarnEnabled()) {
					logger.warn("--> Handling unknown AccessPoint Frame " + internalFrameType);
				}
			}

			// Received MIC taken from the frame header, compared after decryption against a MIC
			// computed over the plaintext.
			byte[] mic = AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.HEADER_DATA_MIC);

			if (logger.isTraceEnabled()) {
				logger.trace("--> MIC for frame was delivered as " + ByteArrayUtils.getHexString(mic));
			}

			byte[] nonce = new byte[0];

			try {
				byte[] unencryptedData = payload;

				// verify and cleanup encrypted data and return unencrypted
				// payload if not AccessPointConnectionRequest frame
				if (internalFrameType != AccessPointFrameFactory.HAP_FRAME_CONNECTION_REQUEST) {
					byte[] webSocketKey = handlerIdToWSKey.get(handlerId);

					nonce = getEncryptionNonce(frameType, ByteArrayUtils.getBytes(sgtin), sgtinCrrfdBytes, realCounter,
							false);

					if (logger.isTraceEnabled()) {
						logger.trace("--> Decipher with NONCE " + ByteArrayUtils.getHexString(nonce));
					}

					// Decryption uses the same key and nonce that produce the MIC, so a wrong key
					// or counter shows up as a MIC mismatch.
					unencryptedData = CbcMacAes.encryptOrDecrypt(webSocketKey, payload, nonce);
					byte[] calculatedMIC = CbcMacAes.calculateMIC(webSocketKey, unencryptedData, nonce);

					// On a mismatch the frame is dropped and the method returns before the metrics
					// message, so rejected frames are not counted.
					if (!Arrays.equals(mic, calculatedMIC)) {
						if (logger.isDebugEnabled()) {
							logger.debug("Mismatch between received MIC (" + ByteArrayUtils.getHexString(mic)
									+ ") and calculated MIC (" + ByteArrayUtils.getHexString(calculatedMIC) + ")");
						}
						return;
					}
				}

				// From here on the decrypted payload is the only copy carried forward, under the
				// key FrameData.
				unencryptedPayloadForwardMessage.put("FrameData", unencryptedData);
			} catch (Exception e) {
				logger.trace("Could not decipher data from Access Point with SGTIN " + sgtin, e);
				return;
			}

			// handle special frame types
			if (internalFrameType == AccessPointFrameFactory.HAP_FRAME_CONNECTION_CONFIRM) {
				handleIncomingAccessPointConnectionConfirmFrame(sgtin, handlerId, unencryptedPayloadForwardMessage);
				forwardMessage = false;
			} else if (internalFrameType == AccessPointFrameFactory.HAP_FRAME_KEY_VISUAL_PRESS) {
				// Key press notifications carry only the first decrypted byte; an empty payload
				// would throw here.
				AccessPointKeyPressNotificationDTO notification = new AccessPointKeyPressNotificationDTO(sgtin,
						CALLER_ID, -1, BackendNotificationType.ACCESS_POINT_KEYPRESS,
						unencryptedPayloadForwardMessage.getBinary("FrameData")[0]);
				eventBus.publish("backend.notification.hmip", notification.toJson());
				forwardMessage = false;
			} else if (internalFrameType == AccessPointFrameFactory.HAP_FRAME_FIRMWARE_INFO) {
				handleIncomingAccesspointFirmwareInfoFrame(sgtin, unencryptedPayloadForwardMessage);
				forwardMessage = false;
			} else if (internalFrameType == AccessPointFrameFactory.HAP_FRAME_CONFIGURATION) {
				handleIncomingAccessPointConfigurationFrame(sgtin, unencryptedPayloadForwardMessage);
				forwardMessage = false;
			} else if (internalFrameType == AccessPointFrameFactory.HAP_FRAME_ROUTER_CONFIGURATION) {
				// Router configuration frames are decrypted and counted but not acted on or
				// forwarded.
				forwardMessage = false;
			} else {
				forwardMessage = true;
			}
		} else if (internalFrameType == AccessPointFrameFactory.HAP_FRAME_PONG) {
			logger.trace("AP {}: got PONG response from Access Point", sgtin);
			forwardMessage = false;
		} else {
			logger.warn("SYSTEM: discarded unknown Access Point frame from AP {}", sgtin);
			forwardMessage = false;
		}

		if (forwardMessage) {
			/* add SGTIN and timestamp to JSONObject for consumers */
			unencryptedPayloadForwardMessage.put("Timestamp", timestamp);
			unencryptedPayloadForwardMessage.put("AccessPointId", sgtin);

			eventBus.publish("access.point.incoming", unencryptedPayloadForwardMessage);
		}
		/*
		 * notify accounting for inbound message
		 */
		JsonObject inboundMsgMetrics = new JsonObject();
		inboundMsgMetrics.put("action", "mark");
		inboundMsgMetrics.put("name", "inbound messages <--");

		eventBus.send("cbcs.cloud.metrics", inboundMsgMetrics);
	}

	/**
	 * Registers or refreshes the Access Point, reads its firmware versions from the decrypted
	 * confirm payload, advances its LAN router state, and then either resets it or announces it to
	 * persistence and creates its initial comm adapter.
	 */
	private void handleIncomingAccessPointConnectionConfirmFrame(String sgtin, String handlerId,
			JsonObject unencryptedPayloadForwardMessage) {
		byte[] confirmPayload = unencryptedPayloadForwardMessage.getBinary("FrameData");

		// store valid SGTIN of Access Point
		confirmedAccessPoints.put(sgtin, System.currentTimeMillis());

		ShareableHMIPAccessPoint accessPoint;

		if (accessPointMap.get(sgtin) == null) {
			accessPoint = new ShareableHMIPAccessPoint(vertx, sgtin);
			accessPoint.setFirstConnectTimestamp(System.currentTimeMillis());

			// A recorded master from an earlier registration is restored; otherwise the Access
			// Point is recorded as its own master.
			if (routerToMasterAccessPointMap.get(sgtin) != null) {
				accessPoint.setMasterId(routerToMasterAccessPointMap.get(sgtin));
			} else {
				routerToMasterAccessPointMap.put(sgtin, sgtin);
			}

			// An Access Point for which hasMaster() is true starts in WAIT_TO_CONNECT, which the
			// state check further down turns into a key exchange request.
			if (accessPoint.hasMaster()) {
				accessPoint.setLanRouterState(LanRouterState.WAIT_TO_CONNECT);
			}

			accessPointMap.put(sgtin, accessPoint);
			if (logger.isTraceEnabled()) {
				logger.trace("AP {}: Access Point was put to device management", sgtin);
			}
		} else {
			accessPoint = accessPointMap.get(sgtin);
		}

		if (accessPoint.getAddress() == null) {
			// The address is "B" followed by the last five SGTIN characters; an SGTIN ending in
			// 12345 gives B12345. An SGTIN shorter than five characters throws here.
			String addressString = "B" + sgtin.substring(sgtin.length() - 5);
			accessPoint.setAddress(addressString);
		}

		IVersionInformation versionInformation = accessPoint.getVersionInformation();
		// All version fields come from fixed positions in the confirm payload as defined by
		// AccessPointFirmwareParser.
		versionInformation.setHardwareVersion(versionParser.getHWVersionConfirm(confirmPayload));
		versionInformation.setLocalBootloaderVersion(versionParser.getLBVersionConfirm(confirmPayload));
		versionInformation.setWebBootloaderVersion(versionParser.getWBVersionConfirm(confirmPayload));
		versionInformation.setApplicationVersionAsMajorMinorPatch(versionParser.getAppVersionConfirm(confirmPayload));
		versionInformation
				.setCoprocessorBootloaderVersionAsMajorMinorPatch(versionParser.getCoProBLVersionConfirm(confirmPayload));
		versionInformation.setCoprocessorApplicationVersionAsMajorMinorPatch(
				versionParser.getCoProAppVersionConfirm(confirmPayload));

		logger.debug("AP {}: Access Point has application firmware version {}", accessPoint.getID(),
				versionInformation.getApplicationVersionAsMajorMinorPatch());

		// store if first connection after reset was done
		accessPoint.setFirstConnectionAfterReset(confirmPayload[17]);

		if (accessPoint.hasMaster()) {
			logger.debug("AP {}: Router Access Point {} established a connection current state {}",
					accessPoint.getMasterId(), accessPoint.getID(), accessPoint.getLanRouterState());
		}

		// A waiting or already requesting router Access Point (re)sends ROUTER_INIT to its master
		// with a random non-negative number, so a reconnect during key exchange repeats the
		// request.
		if ((accessPoint.getLanRouterState() == LanRouterState.WAIT_TO_CONNECT
				|| accessPoint.getLanRouterState() == LanRouterState.KEY_EXCHANGE_REQUESTED)
				&& accessPoint.hasMaster()) {
			accessPoint.setLanRouterState(LanRouterState.KEY_EXCHANGE_REQUESTED);
			AccessPointRouterCommandDTO accessPointExchange = new AccessPointRouterCommandDTO(accessPoint.getMasterId(),
					"ROUTER_INIT", random.nextInt(Integer.MAX_VALUE), accessPoint.getID());
			vertx.eventBus().send("backend.command.hmip", accessPointExchange.toJson());
		} else if ((accessPoint.getLanRouterState() == LanRouterState.ROUTER_ACTIVE_UPDATE_REQUESTED
				|| accessPoint.getLanRouterState() == LanRouterState.ROUTER_OFFLINE_UPDATE_REQUESTED)
				&& accessPoint.hasMaster()) {
			// A requested update puts the router back to WAIT_TO_CONNECT and sends a firmware
			// update through the direct-call path, which ends up as a PerformFirmwareUpdate frame.
			accessPoint.setLanRouterState(LanRouterState.WAIT_TO_CONNECT);
			// request a firmware update
			accessPoint.setBlockingResetTimeStamp(System.currentTimeMillis());

			JsonObject obj = new JsonObject();
			obj.put("accesspoint.id", accessPoint.getID());
			obj.put("access.point.command", "access.point.command.firmware.update");

			vertx.eventBus().send("access.point.outgoing.direct.calls", obj);

		}

		// Byte 18 is optional; payloads of 18 bytes or fewer count as no coprocessor reset.
		byte coprocessorReset = confirmPayload.length > 18 ? confirmPayload[18] : 0x00;
		// A coprocessor reset, or a completed key backup, marks the Access Point as needing a
		// network key restore.
		if (coprocessorReset != 0x00
				|| accessPoint.getNwkExchangeState() == AccessPointNetworkKeyExchangeState.BACKUP_DONE) {
			accessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.RESTORE_NEEDED);
		}

		// After a reset the Access Point is removed entirely by performReset; otherwise it is
		// added to persistence and gets a fresh initial comm adapter.
		if (accessPoint.wasFirstConnectAfterReset()) {

			logger.info("AP {}: Access Point first connect after a reset", accessPoint.getID());
			eventBus.publish("backend.notification.hmip",
					new AccessPointNotificationDTO(sgtin, CALLER_ID, -1, BackendNotificationType.ACCESS_POINT_RESET)
							.toJson());

			performReset(accessPoint, handlerId);
		} else {
			// Inform Persistence
			PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT, accessPoint.getID());
			eventBus.send("persistence.hmip", commandDTO.toJson());

			try {
				logger.debug("AP {}: Generating InitialCommAdapter for Access Point", sgtin);
				/* Replace an existing comm adapter with a new HomeMaticIPTRXRemoteInitialCommAdapter */
				if (commAdapterMap.get(sgtin) != null) {
					commAdapterMap.remove(sgtin);
				}
				initialRemoteCommAdapterMap.put(sgtin, new HomeMaticIPTRXRemoteInitialCommAdapter(vertx, sgtin));
			} catch (Exception exc) {
			}
		}

	}

	/**
	 * Copies the available versions from the firmware info payload into the Access Point and
	 * publishes a firmware information notification. Relies on a prior connection confirm having
	 * put the Access Point into accessPointMap.
	 */
	private void handleIncomingAccesspointFirmwareInfoFrame(String sgtin, JsonObject unencryptedPayloadForwardMessage) {
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(sgtin);

		IVersionInformation versionInformation = accessPoint.getVersionInformation();
		byte[] firmwareInfoPayload = unencryptedPayloadForwardMessage.getBinary("FrameData");

		versionInformation.setNewVersionAvailable(versionParser.isNewVersionInfo(firmwareInfoPayload));
		versionInformation.setAvailableApplicationVersion(versionParser.getAppVersionInfo(firmwareInfoPayload));
		versionInformation.setPackVersion(versionParser.getPackVersioninfo(firmwareInfoPayload));
		versionInformation.setAvailableLocalBootloaderVersion(versionParser.getLBVersionInfo(firmwareInfoPayload));
		versionInformation.setAvailableWebBootloaderVersion(versionParser.getWBVersionInfo(firmwareInfoPayload));
		versionInformation.setCoprocessorApplicationVersionAsMajorMinorPatch(
				versionParser.getCoProAppVersionInfo(firmwareInfoPayload));

		AccessPointFirmwareInformationNotificationDTO notification = new AccessPointFirmwareInformationNotificationDTO(
				sgtin, CALLER_ID, -1, BackendNotificationType.ACCESS_POINT_FIRMWARE_INFORMATION,
				versionInformation.isNewVersionAvailable(), versionInformation.getPackVersion());
		eventBus.publish("backend.notification.hmip", notification.toJson());
		logger.debug("AP {}: received firmware information (update available: {} / pack version: {})", sgtin,
				versionInformation.isNewVersionAvailable(), versionInformation.getPackVersion());
	}

	/**
	 * Runs a three-step configuration exchange, selected by payload byte 1, only while the Access
	 * Point has a master and is in RECONFIGURE_ROUTER_MODE; frames in any other state, or with
	 * byte 0 other than 0x3E, are logged and ignored.
	 */
	private void handleIncomingAccessPointConfigurationFrame(String sgtin, JsonObject unencryptedPayloadForwardMessage) {
		byte[] configurationPayload = unencryptedPayloadForwardMessage.getBinary("FrameData");
		logger.debug("AP {}: received configuration frame {}", sgtin,
				ByteArrayUtils.getHexString(configurationPayload));

		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(sgtin);

		if (accessPoint.hasMaster()
				&& accessPoint.getLanRouterState() == LanRouterState.RECONFIGURE_ROUTER_MODE) {

			if (configurationPayload[0] == 0x3E) {
				ShareableHMIPAccessPoint primaryAccessPoint = accessPointMap.get(accessPoint.getMasterId());
				if (configurationPayload[1] == 0x73) {
					// Parameter descriptions are text from offset 3, decoded with the platform
					// default charset and split on semicolons.
					String parameterString = new String(configurationPayload, 3, configurationPayload.length - 3);

					Map<String, DeviceConfigurationParameter> parameters = new HashMap<>();
					for (String parameter : parameterString.split(";")) {
						// Entries without a comma are skipped; an entry that fails to parse is
						// logged and left out, so the map may hold fewer parameters than the text
						// listed.
						if (parameter != null && !parameter.isEmpty() && parameter.contains(",")) {
							try {
								DeviceConfigurationParameter deviceConfigurationParameter = new DeviceConfigurationParameter(
										parameter);
								parameters.put(deviceConfigurationParameter.getId(), deviceConfigurationParameter);
							} catch (Exception ex) {
								logger.warn("AP {}: Could not parse parameter description {} Reason: {}", sgtin,
										parameter, ex.getMessage());
							}
						}
					}

					// Replaces any earlier descriptions for this SGTIN, so values are always
					// decoded with the latest list.
					accessPointConfigurationMap.put(sgtin, parameters);

					JsonObject obj = new JsonObject();
					obj.put("accesspoint.id", sgtin);
					obj.put("access.point.command", "access.point.command.configuration");
					// After storing the descriptions, the bytes 0x64, 0x2A are sent back as the
					// next configuration request.
					obj.put("frame.data", new byte[] { 0x64, 0x2A });

					vertx.eventBus().send("access.point.outgoing.direct.calls", obj);

				} else if (configurationPayload[1] == 0x64) {
					// Value reply: decoded from offset 2 using the descriptions stored by the
					// earlier step.
					Map<String, DeviceConfigurationParameter> parameters = accessPointConfigurationMap.get(sgtin);

					Map<String, Object> newValues = new HashMap<>();
					try {
						Map<String, Object> parameterValues = DeviceConfigurationEncoder.getParameterValues(parameters,
								configurationPayload, 2);
						for (String parameterId : parameters.keySet()) {
							DeviceConfigurationParameter parameter = parameters.get(parameterId);
							Object value = parameterValues.get(parameterId);

							logger.debug(
									"AP {}: Received device configuration parameter id: {} name: {} value: {}", sgtin,
									parameterId, parameter.getName(), value);

							if (PARAMETER_NAME_CR_RFD_ADDRESS.equals(parameter.getName())) {
								// Update address current parameter
								byte[] primaryAddressBytes = ByteArrayUtils.getBytes(primaryAccessPoint.getAddress());
								// The master's address string is converted to bytes and read as
								// one number over its full length.
								newValues.put(parameterId, ByteArrayUtils.readLong(primaryAddressBytes, 0,
										primaryAddressBytes.length));
							} else if (PARAMETER_NAME_ROUTER_MODE.equals(parameter.getName())) {
								if (sgtin.equals(accessPoint.getMasterId())) {
									// Primary
									newValues.put(parameterId, 2);
								} else {
									// Router
									newValues.put(parameterId, 1);
								}

							} else if (PARAMETER_NAME_CU_SGTIN.equals(parameter.getName())
									&& !sgtin.equals(accessPoint.getMasterId())) {
								// Update SGTIN to the master access point
								newValues.put(parameterId, accessPoint.getMasterId());
							}
						}

					} catch (Exception ex) {
						logger.warn("AP {}: Could not parse parameters Reason: {}", sgtin, ex.getMessage());
					}

					try {
						byte[] frameData = DeviceConfigurationEncoder.getParameterBytes(parameters, newValues);

						JsonObject obj = new JsonObject();
						obj.put("accesspoint.id", sgtin);
						obj.put("access.point.command", "access.point.command.configuration");
						// The encoded parameter bytes are sent with the single prefix byte 0x44.
						obj.put("frame.data", ArrayUtils.addAll(new byte[] { 0x44 }, frameData));

						vertx.eventBus().send("access.point.outgoing.direct.calls", obj);
					} catch (Exception ex) {
						logger.warn("AP {}: Could not parse parameters Reason: {}", sgtin, ex.getMessage());
					}

				} else if (configurationPayload[1] == 0x44 && configurationPayload[2] != 0x00) {

					// The master becomes PRIMARY, any other Access Point ROUTER_OFFLINE, before
					// saving, so the saved state is the final one.
					if (sgtin.equals(accessPoint.getMasterId())) {
						accessPoint.setLanRouterState(LanRouterState.PRIMARY);
					} else {
						accessPoint.setLanRouterState(LanRouterState.ROUTER_OFFLINE);
					}

					// Save configuration
					PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(
							PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, accessPoint.getID());
					vertx.eventBus().send("persistence.hmip", saveCommandDTO.toJson());

					JsonObject lookupDeleteMsg = new JsonObject();
					lookupDeleteMsg.put("AccessPointId", sgtin);
					// Removing the lookup and terminating the connection forces the Access Point
					// to reconnect with its new configuration.
					eventBus.send("access.point.lookup.delete", lookupDeleteMsg);

					JsonObject terminateConnectionMsg = new JsonObject();
					terminateConnectionMsg.put("AccessPointId", sgtin);
					terminateConnectionMsg.put("connectionTerminateEventOrigin",
							"connectionTerminateReasonInitializedDataTransfer");
					eventBus.publish("access.point.connection.terminate", terminateConnectionMsg);

				}
			}
		}
	}

	/**
	 * Expects JSONObject with property values:
	 * <ul>
	 * <li>AccessPointId</li>
	 * <li>FrameData</li>
	 * </ul>
	 * JSONObject with AccessPointId will be looked up to find WebSocketHandlerId,
	 * so data can be forwarded to associated socket.
	 */
	private void handleEncryptionOfOutgoingCalls(Message<JsonObject> jsonMsg) {
		// Missing DirectCommand defaults to an empty string, which the switch maps to a protocol
		// frame.
		String accessPointId = jsonMsg.body().getString("AccessPointId");
		byte[] payload = jsonMsg.body().getBinary("FrameData");
		String directCommand = jsonMsg.body().getString("DirectCommand", "");

		// An Access Point with no registered handler id is silently skipped; nothing is sent and
		// no metrics are recorded.
		String handlerId = accessPointLookup.get(accessPointId);

		if (handlerId != null) {
			byte[] webSocketKey = handlerIdToWSKey.get(handlerId);

			AccessPointFrameFactory frameFactory = new AccessPointFrameFactory();

			try {
				byte[] sgtinAP = ByteArrayUtils.getBytes(accessPointId);
				// get security counter
				int counter = handlerIdToSecCounterOut.get(handlerId);
				int frameType = AccessPointFrameFactory.HAP_FRAME_PROTOCOL;

				switch (directCommand) {

				case "PingAccessPoint":
					frameType = AccessPointFrameFactory.HAP_FRAME_PING;
					break;

				case "PerformFirmwareUpdate":
					frameType = AccessPointFrameFactory.HAP_FRAME_PERFORM_UPDATE;
					break;

				case "Configuration":
					frameType = AccessPointFrameFactory.HAP_FRAME_CONFIGURATION;
					break;

				case "RouterConfiguration":
					frameType = AccessPointFrameFactory.HAP_FRAME_ROUTER_CONFIGURATION;
					break;

				default:
					frameType = AccessPointFrameFactory.HAP_FRAME_PROTOCOL;
					break;

				}

				// NOMIC fills the header's MIC fields; only the header's first byte is used, for
				// the nonce.
				byte[] header = frameFactory.createFrameHeader(frameType, sgtinCrrfdBytes,
						AccessPointFrameFactory.NOMIC, AccessPointFrameFactory.NOMIC);

				// Outbound nonce order swaps the SGTINs: frame type, cloud SGTIN bytes, Access
				// Point SGTIN bytes, counter, matching the order the Access Point uses as
				// receiver.
				byte[] nonce = getEncryptionNonce(header, sgtinAP, sgtinCrrfdBytes, counter, true);

				byte[] byteCounter = ByteArrayUtils.getBytes(counter, 4);
				// The MIC is computed over the plaintext, matching the inbound path, which
				// verifies it after decrypting.
				byte[] MIC = CbcMacAes.calculateMIC(webSocketKey, payload, nonce);
				byte[] encPayload = CbcMacAes.encryptOrDecrypt(webSocketKey, payload, nonce);

				if (logger.isTraceEnabled()) {
					logger.trace("--> Cipher with NONCE " + ByteArrayUtils.getHexString(nonce));
					logger.trace("--> Calculated MAC integrity code " + ByteArrayUtils.getHexString(MIC));
					logger.trace("--> Outbound security counter [" + counter + "] (SGTINap " + accessPointId
							+ " / handlerId " + handlerId + ")");
				}

				// increment counter
				counter++;
				// replace only updates an existing entry, so a handler id removed meanwhile does
				// not get a counter re-added.
				handlerIdToSecCounterOut.replace(handlerId, counter);

				byte[] protocolFrame = frameFactory.createAccessPointFrame(frameType, sgtinAP, encPayload, byteCounter,
						MIC);

				// The handler id doubles as the event bus address of the WebSocket connection,
				// which receives the finished frame as a Buffer.
				eventBus.send(handlerId, Buffer.buffer(protocolFrame));

				if (logger.isTraceEnabled()) {
					logger.trace("--> Dispatched Protocol Frame to HAP " + ByteArrayUtils.getHexString(protocolFrame));
				}

				/*
				 * notify accounting for outbound message
				 */
				JsonObject outboundMsgMetrics = new JsonObject();
				outboundMsgMetrics.put("action", "mark");
				outboundMsgMetrics.put("name", "outbound messages -->");

				eventBus.send("cbcs.cloud.metrics", outboundMsgMetrics);
			} catch (Exception e) {
				logger.trace("--> Could not cipher and send Protocol Frame to HAP", e);
			}
		}
	}

	/**
	 * Converts a command request into the AccessPointId/FrameData/DirectCommand form expected by
	 * "access.point.outgoing". A missing command defaults to a firmware update, and an unknown
	 * command forwards a message carrying only AccessPointId.
	 */
	private void handleOutgoingDirectCalls(Message<JsonObject> jsonMsg) {
		String accessPointId = jsonMsg.body().getString("accesspoint.id");
		JsonObject forwardMsg = new JsonObject();
		forwardMsg.put("AccessPointId", accessPointId);
		String command = jsonMsg.body().getString("access.point.command",
				"access.point.command.firmware.update");
		switch (command) {

		case "access.point.command.firmware.update":

			// The firmware update frame carries 16 random bytes as its payload.
			forwardMsg.put("FrameData", generateRandomBytes(16));
			forwardMsg.put("DirectCommand", "PerformFirmwareUpdate");
			break;

		case "access.point.command.configuration":
			forwardMsg.put("DirectCommand", "Configuration");
			forwardMsg.put("FrameData", jsonMsg.body().getBinary("frame.data"));
			break;

		case "access.point.command.router.configuration":
			forwardMsg.put("DirectCommand", "RouterConfiguration");
			forwardMsg.put("FrameData", jsonMsg.body().getBinary("frame.data"));
			break;

		}
		vertx.eventBus().send("access.point.outgoing", forwardMsg);

	}

	/**
	 * Marks the Access Point disconnected, deletes each of its devices from persistence and from
	 * the shared device map, deletes the Access Point itself, then drops its lookup entry and
	 * terminates its connection.
	 */
	protected void performReset(ShareableHMIPAccessPoint accessPoint, String handlerId) {

		// Access Point is no longer connected
		accessPoint.setConnected(false);

		// remove acess point from register
		LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData()
				.getLocalMap("devicemanagement.hmip.accesspoints");
		LocalMap<String, ShareableHMIPDevice> devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");

		for (HMIPDevice device : accessPoint.getDeviceMap().values()) {
			// delete devices from this access point
			PersistenceDeviceCommandDTO deviceCommandDTO = new PersistenceDeviceCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE, device.getID());
			vertx.eventBus().send("persistence.hmip", deviceCommandDTO.toJson());

			devices.remove(device.getID());

		}
		// delete access point
		PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_ACESS_POINT, accessPoint.getID());
		vertx.eventBus().send("persistence.hmip", commandDTO.toJson());

		// Removal from the shared registry happens after the delete command is sent, so a later
		// confirm from this SGTIN creates a new entry.
		accessPoints.remove(accessPoint.getID());

		JsonObject lookupDeleteMsg = new JsonObject();
		lookupDeleteMsg.put("AccessPointId", accessPoint.getID());
		vertx.eventBus().send("access.point.lookup.delete", lookupDeleteMsg);

		JsonObject terminateConnectionMsg = new JsonObject();
		terminateConnectionMsg.put("AccessPointId", accessPoint.getID());
		terminateConnectionMsg.put("connectionTerminateEventOrigin", "connectionTerminateReasonAccessPointReset");
		// Published, not sent, so every consumer of the terminate address is told about the reset.
		vertx.eventBus().publish("access.point.connection.terminate", terminateConnectionMsg);
	}

	// --------------------------------------------------------- //
	// --- region helper methods ------------------------------- //

	/**
	 *
	 * @param header
	 *            internal frame header of corresponding protocol frame. Must not be
	 *            NULL!
	 * @param sgtinAP
	 *            SGTIN of the related Access Point. Must not be NULL!
	 * @param sgtinRFD
	 *            SGTIN of the cloud. Must not be NULL!
	 * @param secCounter
	 *            security counter of the frame
	 * @return 13 bytes nonce
	 */
	private byte[] getEncryptionNonce(byte[] header, byte[] sgtinAP, byte[] sgtinRFD, int secCounter,
			boolean switchSGTINposition) {
		// Builds a 13-byte nonce from 1 frame-type byte, 4 bytes from each SGTIN and the 4-byte
		// counter; the flag only swaps which SGTIN comes first.
		byte[] frameType = new byte[] { header[0] };

		// Takes bytes 8 to 11 of each SGTIN; arrays shorter than 12 bytes are zero-padded by
		// copyOfRange, and arrays shorter than 8 bytes throw.
		byte[] lastOfSGTINap = Arrays.copyOfRange(sgtinAP, 8, 12);
		byte[] lastOfSGTINrfd = Arrays.copyOfRange(sgtinRFD, 8, 12);
		byte[] securityCounter = ByteArrayUtils.getBytes(secCounter, 4);

		/* add nonce (13 byte) */
		// in case of outgoing side of socket, parameters have to be swapped to get
		// correct nonce
		if (switchSGTINposition) {
			byte[] nonceFirstPart = ArrayUtils.addAll(frameType, lastOfSGTINrfd);
			byte[] nonceSecondPart = ArrayUtils.addAll(lastOfSGTINap, securityCounter);

			return ArrayUtils.addAll(nonceFirstPart, nonceSecondPart);
		} else {
			byte[] nonceFirstPart = ArrayUtils.addAll(frameType, lastOfSGTINap);
			byte[] nonceSecondPart = ArrayUtils.addAll(lastOfSGTINrfd, securityCounter);

			return ArrayUtils.addAll(nonceFirstPart, nonceSecondPart);
		}
	}

	/**
	 * Returns a new array of the given length filled from the shared SecureRandom; used for
	 * channel keys, one-time keys, nonces and the firmware update payload.
	 */
	private byte[] generateRandomBytes(int length) {
		byte[] ivBytes = new byte[length];
		random.nextBytes(ivBytes);

		return ivBytes;
	}

	// --- endregion ------------------------------------------- //
	// --------------------------------------------------------- //
}
