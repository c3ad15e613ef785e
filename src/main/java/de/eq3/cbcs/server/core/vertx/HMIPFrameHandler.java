package de.eq3.cbcs.server.core.vertx;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicedescription.devicespecification.DeviceDescriptionReader;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceInclusionRequestedNotificationDTO;
import java.util.Random;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetCarrierSenseCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDefaultIpCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDutyCycleCommand;
import de.eq3.cbcs.hmipcommand.GetConnectionDataCommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.AnswerFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponse;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponseFrame;
import de.eq3.cbcs.server.core.devicemanagement.ObjectModelDeleteDeviceCommand;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.framehandling.HMIPApplicationFrameDuplicationChecker;
import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointCarrierSenseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDefaultIpNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDutyCycleNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelLinksNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The frame handler (CoreVerticleIdentifier.VERTICLE_RFD_HMIP_FRAME_HANDLER). It takes what the access points'
 * radio modules hand over:
 * <ul>
 * <li>the modules' answers to commands, as JSON of {@link #toJson(HMIPTRXCommAdapterResponse)} on
 * {@link #QUEUE_RF_RESPONSE_HMIP} (the adapters' response listeners run on the serial reader thread, so they only
 * forward). An answer to the running task of the access point's transaction (same transaction id) finishes the task,
 * retries it (BUSY) or fails the transaction; for a frame whose device is to answer, the module's ACK only says the
 * frame was sent, and the task waits for the device's answer;</li>
 * <li>received HmIP frames, as {@link IncomingFrameDTO} on "rf.in.hmip". Application frames of unknown devices and
 * duplicates ({@link HMIPApplicationFrameDuplicationChecker}) are dropped; the device's answer to the running task
 * (same source and application sequence number) finishes the task (a NACK fails it); a status frame becomes the
 * channel's values (RECEIVED_STATUS_DATA, "Notify.Channel.Status.Atomic", and RECEIVED_STATUS_DATA_TRANSACTION,
 * "Notify.Channel.Status.Transaction"), the answer to a configuration data request RESPONSE_CONFIG_DATA, a service
 * answer RESPONSE_SERVICE_DATA(_FINISHED), a link partner list RESPONSE_LINK_LIST, a routing table response
 * RESPONSE_ROUTING_TABLE, a confirmed exclusion DEVICE_EXCLUDED, the OTAU answer to a firmware update's last frame
 * the device's firmware version; other route management frames go on to the LAN routing on "routing.in.hmip".</li>
 * </ul>
 * Finished transactions are notified on "backend.notification.hmip" (RESPONSE_ACK / RESPONSE_NAK), and the writer is
 * started on "rf.out.hmip" for the next task.
 */
public class HMIPFrameHandler extends AbstractVerticle {

	/** Event bus address of the radio modules' answers to commands. */
	public static final String QUEUE_RF_RESPONSE_HMIP = "rf.response.hmip";

	private static final String JSON_ELEMENT_TRANSACTION_ID = "transaction.id";
	private static final String JSON_ELEMENT_RESPONSE_TYPE = "response.type";
	private static final String JSON_ELEMENT_COMMAND_SUCCESS = "command.success";
	private static final String JSON_ELEMENT_RESPONSE_DATA = "response.data";
	private static final String JSON_ELEMENT_ERROR_REASON = "error.reason";

	/** Wait before a task the module was too busy for is tried again, in ms. */
	private static final long BUSY_RETRY_DELAY = 200;

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPFrameHandler.class);

	private static final Random RANDOM = new Random();

	private LocalMap<String, ShareableHMIPAccessPoint> accessPoints;
	private LocalMap<String, ShareableHMIPDevice> devices;

	@Override
	public void start() throws Exception {
		super.start();
		accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		vertx.eventBus().<JsonObject>consumer(QUEUE_RF_RESPONSE_HMIP, message -> handleResponse(message.body()));
		vertx.eventBus().<JsonObject>consumer("rf.in.hmip", message -> {
			IncomingFrameDTO incomingFrame = new IncomingFrameDTO();
			incomingFrame.init(message.body());
			handleFrame(incomingFrame);
		});
	}

	/**
	 * Hands the answers and the received frames of a radio module to the frame handler, and the frames the module
	 * hands to the LAN routing to "routing.in.hmip" (LanRoutingWorker).
	 *
	 * @param vertx
	 *            the server's Vert.x
	 * @param adapter
	 *            the module's adapter
	 */
	public static void listenTo(Vertx vertx, HomeMaticIPTRXCommAdapter adapter) {
		adapter.addResponseListener(response -> vertx.eventBus().send(QUEUE_RF_RESPONSE_HMIP, toJson(response)));
		adapter.addFrameReceivedListener((accessPointId, frame, timestamp, rssi) -> vertx.eventBus()
				.send("rf.in.hmip", new IncomingFrameDTO(accessPointId, frame, timestamp, rssi).toJson()));
		adapter.addRoutingFrameReceivedListener((accessPointId, frame, timestamp, rssi) -> vertx.eventBus()
				.send("routing.in.hmip", new IncomingFrameDTO(accessPointId, frame, timestamp, rssi).toJson()));
	}

	/**
	 * @param response
	 *            an answer of a radio module
	 * @return its form on {@link #QUEUE_RF_RESPONSE_HMIP}; response data that JSON cannot hold (String, number,
	 *         boolean, byte[]) is left out
	 */
	public static JsonObject toJson(HMIPTRXCommAdapterResponse response) {
		JsonObject json = new JsonObject().put(JSON_ELEMENT_ACCESS_POINT_ID, response.getAccessPointId())
				.put(JSON_ELEMENT_TRANSACTION_ID, response.getTransactionId())
				.put(JSON_ELEMENT_RESPONSE_TYPE, response.getResponsetype().name())
				.put(JSON_ELEMENT_COMMAND_SUCCESS, response.isCommandSuccess())
				.put(JSON_ELEMENT_ERROR_REASON, response.getErrorReason());
		Object data = response.getResponsedata();
		if (data instanceof String || data instanceof Number || data instanceof Boolean || data instanceof byte[]) {
			json.put(JSON_ELEMENT_RESPONSE_DATA, data);
		}
		return json;
	}

	private void handleResponse(JsonObject response) {
		ShareableHMIPAccessPoint accessPoint = accessPoints.get(response.getString(JSON_ELEMENT_ACCESS_POINT_ID));
		if (accessPoint == null) {
			logger.debug("Response of unknown access point dropped: {}", response);
			return;
		}
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		Object task = transactionManager.getCurrentTask();
		if (task == null || response.getInteger(JSON_ELEMENT_TRANSACTION_ID) != transactionManager.getCurrentTransactionID()) {
			logger.debug("AP {}: response answers no running task: {}", accessPoint.getID(), response);
			return;
		}
		HMIPTRXResponseType type = HMIPTRXResponseType.valueOf(response.getString(JSON_ELEMENT_RESPONSE_TYPE));
		if (type == HMIPTRXResponseType.ACK && response.getBoolean(JSON_ELEMENT_COMMAND_SUCCESS)) {
			if (task instanceof SendFrameCommand && ((SendFrameCommand) task).isResponseRequested()) {
				SendFrameCommand command = (SendFrameCommand) task;
				command.setCoproSendSucessfull(true);
				if (command.isSuspendRequested()) {
					transactionManager.suspendTransaction();
					startWorker(accessPoint);
				}
				return; // the device's answer finishes the task
			}
			notifyResponseData(accessPoint, task, response.getValue(JSON_ELEMENT_RESPONSE_DATA));
			finishTask(accessPoint);
		} else if (type == HMIPTRXResponseType.BUSY || type == HMIPTRXResponseType.TRX_BUSY
				|| type == HMIPTRXResponseType.CCA_FAILED) {
			vertx.cancelTimer(transactionManager.getTimerID());
			if (!transactionManager.retryTask(transactionManager.getCurrentTransactionID())) {
				failTransaction(accessPoint, "no retry left after " + type);
				return;
			}
			logger.debug("AP {}: module answered {}, retry task {}", accessPoint.getID(), type, task);
			if (task instanceof SendFrameCommand) {
				((SendFrameCommand) task).resetCommand();
			}
			vertx.setTimer(BUSY_RETRY_DELAY, timer -> startWorker(accessPoint));
		} else {
			failTransaction(accessPoint, "module answered " + type + " " + response.getString(JSON_ELEMENT_ERROR_REASON, ""));
		}
	}

	/** The coprocessor's answer to an access point command becomes the event its caller waits for. */
	private void notifyResponseData(ShareableHMIPAccessPoint accessPoint, Object task, Object data) {
		if (task instanceof GetConnectionDataCommand && data != null) { // the accept of a LAN router, binary as JSON holds it
			vertx.eventBus().send(EventBusObjectIdentifier.QUEUE_KEYSERVER_REQUEST_HMIP_ROUTER, new JsonObject()
					.put("AccessPointId", ((GetConnectionDataCommand) task).getRouterSgtin()).put("FrameData", data));
		}
		if (!(data instanceof Number)) {
			return;
		}
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		String callerId = transactionManager.getCurrentTransactionCallerID();
		int requestId = transactionManager.getCurrentTransactionRequestID();
		int value = ((Number) data).intValue();
		if (task instanceof AccessPointCoprocessorGetDutyCycleCommand) {
			publish(new AccessPointDutyCycleNotificationDTO(accessPoint.getID(), callerId, requestId,
					BackendNotificationType.DUTY_CYCLE_EVENT, value).toJson());
		} else if (task instanceof AccessPointCoprocessorGetCarrierSenseCommand) {
			publish(new AccessPointCarrierSenseNotificationDTO(accessPoint.getID(), callerId, requestId,
					BackendNotificationType.CARRIER_SENSE_EVENT, value).toJson());
		} else if (task instanceof AccessPointCoprocessorGetDefaultIpCommand) {
			publish(new AccessPointDefaultIpNotificationDTO(accessPoint.getID(), callerId, requestId,
					BackendNotificationType.DEFAULT_IP_EVENT, value).toJson());
		}
	}

	private void handleFrame(IncomingFrameDTO incomingFrame) {
		ShareableHMIPAccessPoint accessPoint = accessPoints.get(incomingFrame.getAccessPointId());
		if (accessPoint == null) {
			logger.warn("Frame of unknown access point {} dropped", incomingFrame.getAccessPointId());
			return;
		}
		IHomeMaticIPFrame frame;
		try {
			frame = HomeMaticIPFrameFactory.parseFrameData(incomingFrame.getFrameData());
		} catch (InvalidParameterLengthException | InvalidEnumValueException e) {
			logger.warn("AP {}: unreadable frame {} dropped: {}", accessPoint.getID(),
					ByteArrayUtils.getHexString(incomingFrame.getFrameData()), e.getMessage());
			return;
		}
		logger.debug("AP {}: received {}", accessPoint.getID(), frame);
		MacHeader header = frame.getHeader();
		if (header.getFrameContentType() == FrameContentType.HM_IP_ROUTE_MANAGEMENT
				&& !(frame instanceof RoutingTableResponseFrame)) {
			vertx.eventBus().send("routing.in.hmip", incomingFrame.toJson());
			return;
		}
		if (frame instanceof DeviceInclusionRequestFrame) {
			handleInclusionRequest(accessPoint, (DeviceInclusionRequestFrame) frame);
			return;
		}
		IDevice device = accessPoint.getDevice(ByteArrayUtils.getHexString(header.getIpSource()));
		if (header instanceof ApplicationHeader) {
			if (device == null) {
				logger.debug("AP {}: frame of unknown device {} dropped", accessPoint.getID(),
						ByteArrayUtils.getHexString(header.getIpSource()));
				return;
			}
			if (HMIPApplicationFrameDuplicationChecker.getInstance().isFrameDuplicated(device.getID(),
					(ApplicationHeader) header, frame, incomingFrame.getTimestamp())) {
				logger.debug("AP {}: duplicate frame dropped: {}", accessPoint.getID(), frame);
				return;
			}
		}
		if (frame instanceof StatusFrame) {
			notifyStatus(accessPoint, device, (StatusFrame) frame);
		}
		Object task = accessPoint.getTransactionManager().getCurrentTask();
		if (!(task instanceof SendFrameCommand) || !answers((SendFrameCommand) task, frame)) {
			if (!(frame instanceof StatusFrame)) {
				logger.debug("AP {}: no handler for {}", accessPoint.getID(), frame);
			}
			return;
		}
		if (frame instanceof AnswerFrame && !((AnswerFrame) frame).isAck()) {
			failTransaction(accessPoint, "device answered NACK " + ((AnswerFrame) frame).getStatus());
			return;
		}
		if (frame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_DATA) {
			notifyConfigurationData(accessPoint, device, (ConfigurationFrame) ((SendFrameCommand) task).getFrame(),
					(ConfigurationFrame) frame);
		}
		if (frame.getFrameType() == HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_ACCEPT) {
			concludeInclusion(accessPoint, (DeviceInclusionAcceptFrame) ((SendFrameCommand) task).getFrame());
		}
		if (frame instanceof OTAUFrame) { // the device runs the version that the last frame of its update named
			device.setFirmwareVersion(new BigInteger(1, frame.getPayload()).intValue());
		}
		if (frame.getFrameType() == HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUSION_REQUEST) {
			concludeExclusion(accessPoint, device);
		}
		if (frame instanceof ServiceFrame) {
			notifyServiceData(accessPoint, device, ((SendFrameCommand) task).getFrame().getHeader(), (ServiceFrame) frame);
		}
		if (frame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REQUEST_LINK_PARTNER_LIST) {
			notifyLinkPartners(accessPoint, device, (ConfigurationFrame) frame);
		}
		if (frame instanceof RoutingTableResponseFrame) {
			notifyRoutingTable(accessPoint, device, (RoutingTableResponseFrame) frame);
			if (!((RoutingTableResponseFrame) frame).isLastFrame()) {
				return; // the next part of the table follows
			}
		}
		finishTask(accessPoint);
	}

	/**
	 * A device asks to be included: if the access point includes it (white list or all devices), the device gets a
	 * new address (an included device keeps its own) and is entered into the access point, not yet into the device
	 * map, and the key server data of the request are fetched by the writer.
	 */
	private void handleInclusionRequest(ShareableHMIPAccessPoint accessPoint, DeviceInclusionRequestFrame request) {
		String sgtin = ByteArrayUtils.getHexString(request.getSGTIN());
		InclusionMetadata metadata = accessPoint.getInclusionDataFromWhiteList(sgtin);
		if (metadata == null && !accessPoint.isInclusionModeAll()) {
			logger.debug("AP {}: inclusion request of {} ignored, not in inclusion mode", accessPoint.getID(), sgtin);
			return;
		}
		IDevice device = devices.get(sgtin);
		if (device == null) {
			device = accessPoint.getDeviceMap().values().stream().filter(d -> d.getID().equals(sgtin)).findFirst()
					.orElse(null);
		}
		if (device == null) {
			ShareableDeviceTypeList types = vertx.sharedData()
					.<DeviceTypeMapKey, ShareableDeviceTypeList>getLocalMap("devicemanagement.hmip.devicetypes")
					.get(new DeviceTypeMapKey(DeviceDescriptionReader.EQ3_MANUFACTURER_CODE, request.getManufacturerDeviceType()));
			if (types == null || types.isEmpty()) {
				logger.warn("AP {}: inclusion request of {} with unknown device type {}", accessPoint.getID(), sgtin,
						request.getManufacturerDeviceType());
				return;
			}
			DeviceType type = types.getForFirmwareVersion(request.getManufacturerFirmwareVersion());
			String address;
			do {
				address = String.format("%06X", 1 + RANDOM.nextInt(0xDFFFFE));
			} while (accessPoint.getDevice(address) != null || address.equals(accessPoint.getAddress()));
			device = new ShareableHMIPDevice(sgtin, (HMIPDeviceDescription) type.getDeviceDescription(), address, type);
			device.setFirmwareVersion(request.getManufacturerFirmwareVersion());
			device.setListenerMode(request.getListenerMode());
			accessPoint.addDevice(device);
		} else if (device.getInclusionState() == InclusionState.ACCEPTED
				|| device.getInclusionState() == InclusionState.REINCLUDE_ACCEPTED) {
			return; // its acceptance is on its way
		} else if (device.getInclusionState() == InclusionState.INCLUDED) {
			device.setInclusionState(InclusionState.REINCLUDE_REQUESTED);
		}
		logger.info("AP {}: device {} asks to be included, address {}", accessPoint.getID(), sgtin, device.getAddress());
		publish(new DeviceInclusionRequestedNotificationDTO(accessPoint.getID(), sgtin, "event", -1,
				BackendNotificationType.DEVICE_INCLUSION_REQUESTED).toJson());
		if (accessPoint.getTransactionManager().addTransaction(TransactionTaskFactory
				.createInclusionRequestTransaction(request, ByteArrayUtils.getBytes(device.getAddress()), "event"))) {
			startWorker(accessPoint);
		}
	}

	/** The device has confirmed its inclusion accept: it is included, persisted and notified. */
	private void concludeInclusion(ShareableHMIPAccessPoint accessPoint, DeviceInclusionAcceptFrame accept) {
		IDevice device = accessPoint.getDevice(ByteArrayUtils.getHexString(accept.getNewDeviceAddress()));
		if (device == null) {
			return;
		}
		BackendNotificationType type = device.getInclusionState() == InclusionState.REINCLUDE_ACCEPTED
				? BackendNotificationType.DEVICE_REINCLUDED : BackendNotificationType.DEVICE_INCLUDED;
		device.setInclusionState(InclusionState.INCLUDED);
		accessPoint.removeFromInclusionWhiteList(device.getID());
		devices.put(device.getID(), (ShareableHMIPDevice) device);
		vertx.eventBus().send("persistence.hmip", new PersistenceDeviceCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE, device.getID()).toJson());
		logger.info("AP {}: device {} included at {}", accessPoint.getID(), device.getID(), device.getAddress());
		publish(new AccessPointDevicesNotificationDTO(accessPoint.getID(), "event", -1, type,
				Collections.singletonList(device.getID())).toJson());
	}

	/**
	 * The device has confirmed its exclusion: it leaves the model and is notified; the transaction's next tasks
	 * conclude the exclusion, delete its file and its link partner entry.
	 */
	private void concludeExclusion(ShareableHMIPAccessPoint accessPoint, IDevice device) {
		new ObjectModelDeleteDeviceCommand(device, vertx).executeCommand();
		logger.info("AP {}: device {} excluded", accessPoint.getID(), device.getID());
		publish(new DeviceNotificationDTO(accessPoint.getID(), device.getID(), "event",
				accessPoint.getTransactionManager().getCurrentTransactionRequestID(),
				BackendNotificationType.DEVICE_EXCLUDED).toJson());
	}

	/**
	 * A service list of the device, decoded by its service description, to the caller of the transaction; the answer
	 * to the last list asked for (whose request does not keep the device awake) as RESPONSE_SERVICE_DATA_FINISHED.
	 */
	private void notifyServiceData(ShareableHMIPAccessPoint accessPoint, IDevice device, MacHeader request,
			ServiceFrame answer) {
		Map<String, Object> values;
		try {
			values = answer.getServiceValues(device.getDeviceDescription().getServiceDescription());
		} catch (ConversionException e) {
			logger.warn("AP {}: service data of {} unreadable: {}", accessPoint.getID(), device.getID(), e.getMessage());
			return;
		}
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		publish(new DeviceValuesNotificationDTO(accessPoint.getID(), device.getID(),
				transactionManager.getCurrentTransactionCallerID(), transactionManager.getCurrentTransactionRequestID(),
				((ApplicationHeader) request).isStayAwake() ? BackendNotificationType.RESPONSE_SERVICE_DATA
						: BackendNotificationType.RESPONSE_SERVICE_DATA_FINISHED, values).toJson());
	}

	/** The link partners that the device lists for a channel, to the caller of the transaction. */
	private void notifyLinkPartners(ShareableHMIPAccessPoint accessPoint, IDevice device, ConfigurationFrame answer) {
		List<LinkPartnerDTO> links = new ArrayList<>();
		for (Map.Entry<LinkPartnerAddress, Byte> partner : answer.getLinkPartners()) {
			links.add(new LinkPartnerDTO(getId(accessPoint, partner.getKey().getAddress()), partner.getValue()));
		}
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		publish(new DeviceChannelLinksNotificationDTO(accessPoint.getID(), device.getID(), answer.getChannel(),
				transactionManager.getCurrentTransactionCallerID(), transactionManager.getCurrentTransactionRequestID(),
				BackendNotificationType.RESPONSE_LINK_LIST, links).toJson());
	}

	/** The routes of a part of the device's routing table, by destination: next hop and distance. */
	private void notifyRoutingTable(ShareableHMIPAccessPoint accessPoint, IDevice device,
			RoutingTableResponseFrame answer) {
		Map<String, Object> routes = new HashMap<>();
		for (RoutingTableResponse route : answer.getRouteResponses()) {
			routes.put(getId(accessPoint, route.getIpDestinationAddress().getAddress()), new JsonObject()
					.put("NEXT_HOP", getId(accessPoint, route.getNextHopAddress().getAddress()))
					.put("DISTANCE", route.getDistance()));
		}
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		publish(new DeviceValuesNotificationDTO(accessPoint.getID(), device.getID(),
				transactionManager.getCurrentTransactionCallerID(), transactionManager.getCurrentTransactionRequestID(),
				BackendNotificationType.RESPONSE_ROUTING_TABLE, routes).toJson());
	}

	/** @return the id of the access point or device at the radio address, else the address in hex */
	private static String getId(ShareableHMIPAccessPoint accessPoint, byte[] address) {
		String hex = ByteArrayUtils.getHexString(address);
		IDevice device = accessPoint.getDevice(hex);
		return device != null ? device.getID() : hex.equals(accessPoint.getAddress()) ? accessPoint.getID() : hex;
	}

	/**
	 * @return true if the frame is the answer of the device the task's frame went to: an application answer with the
	 *         request's sequence number, or a network management frame
	 */
	private static boolean answers(SendFrameCommand task, IHomeMaticIPFrame frame) {
		MacHeader request = task.getFrame().getHeader();
		MacHeader answer = frame.getHeader();
		if (!Arrays.equals(answer.getIpSource(), request.getIpDestination())
				|| answer.getFrameContentType() != request.getFrameContentType()) {
			return false;
		}
		if (!(request instanceof ApplicationHeader)) {
			return true;
		}
		boolean isAnswer = frame instanceof AnswerFrame
				|| frame instanceof StatusFrame && ((StatusFrame) frame).isPiggybackAppACK()
				|| frame instanceof ServiceFrame && ((ServiceFrame) frame).isAnswer()
				|| frame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_DATA
				|| frame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REQUEST_LINK_PARTNER_LIST
				|| frame instanceof OTAUFrame && frame.getPayload().length == 3;
		return isAnswer && ((ApplicationHeader) request).getApplicationSequencenumber() == ((ApplicationHeader) answer)
				.getApplicationSequencenumber();
	}

	/** The channel's status, decoded by its StateDescription, as notification. */
	private void notifyStatus(ShareableHMIPAccessPoint accessPoint, IDevice device, StatusFrame frame) {
		IChannel channel = device.getChannel(frame.getChannel());
		if (channel == null) {
			logger.warn("AP {}: status of unknown channel {} of {} dropped", accessPoint.getID(), frame.getChannel(),
					device.getID());
			return;
		}
		Map<String, Object> values;
		try {
			values = frame.getChannelValues(channel.getChannelDescription().getChannelTypeDescription().getStateDescription());
		} catch (ConversionException e) {
			logger.warn("AP {}: status of {} channel {} unreadable: {}", accessPoint.getID(), device.getID(),
					frame.getChannel(), e.getMessage());
			return;
		}
		logger.debug("AP {}: status of {} channel {}: {}", accessPoint.getID(), device.getID(), frame.getChannel(), values);
		channel.setParameterValues(values);
		if (Boolean.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Atomic", "true"))) {
			publish(new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), frame.getChannel(),
					"event", -1, BackendNotificationType.RECEIVED_STATUS_DATA, values).toJson());
		}
		if (Boolean.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Transaction", "false"))) {
			publish(new DeviceChannelsValuesNotificationDTO(accessPoint.getID(), device.getID(), "event", -1,
					BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION,
					Collections.<Integer, Map<String, Object>>singletonMap((int) frame.getChannel(), values)).toJson());
		}
	}

	/** The parameters of the answered list that the answer holds completely, to the caller of the transaction. */
	private void notifyConfigurationData(ShareableHMIPAccessPoint accessPoint, IDevice device,
			ConfigurationFrame request, ConfigurationFrame answer) {
		IChannel channel = device.getChannel(answer.getChannel());
		ChannelTypeDescription type = channel == null ? null : channel.getChannelDescription().getChannelTypeDescription();
		ConfigurationDescription description = type == null ? null
				: request.getLinkPartner().getType() == LinkPartnerAddressType.NO_LINK_PARTNER
						? type.getConfigurationDescription() : type.getLinkConfigurationDescription();
		Map<String, ConfigurationParameter> parameters = description == null ? null
				: description.getParameterLists().get(answer.getListNumber() & 0xFF);
		Map<Integer, Byte> data = new HashMap<>();
		for (ConfigurationData entry : answer.getConfigurationData()) {
			data.put(entry.getIndex() & 0xFF, entry.getValue());
		}
		Map<String, Object> values = new HashMap<>();
		for (ConfigurationParameter parameter : parameters == null ? Collections.<ConfigurationParameter>emptyList()
				: parameters.values()) {
			byte[] physical = new byte[parameter.getSize()];
			int i = 0;
			while (i < physical.length && data.containsKey(parameter.getIndex() + i)) {
				physical[i] = data.get(parameter.getIndex() + i);
				i++;
			}
			try {
				if (physical.length > 0 && i == physical.length) {
					values.put(parameter.getName(), parameter.getTypeConverter().convertPhysicalToLogical(physical));
				}
			} catch (ConversionException e) {
				logger.warn("AP {}: {} of {} unreadable: {}", accessPoint.getID(), parameter.getName(), device.getID(),
						e.getMessage());
			}
		}
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		publish(new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), answer.getChannel(),
				transactionManager.getCurrentTransactionCallerID(), transactionManager.getCurrentTransactionRequestID(),
				BackendNotificationType.RESPONSE_CONFIG_DATA, values).toJson());
	}

	/** The running task is done: the next task of the transaction, or the transaction is finished. */
	private void finishTask(ShareableHMIPAccessPoint accessPoint) {
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		vertx.cancelTimer(transactionManager.getTimerID());
		if (transactionManager.taskFinishedSuccessfully()) {
			String callerId = transactionManager.getCurrentTransactionCallerID();
			int transactionId = transactionManager.getCurrentTransactionID();
			int requestId = transactionManager.finishTransaction();
			logger.debug("AP {}: transaction {} finished", accessPoint.getID(), transactionId);
			publish(new AccessPointNotificationDTO(accessPoint.getID(), callerId, requestId,
					BackendNotificationType.RESPONSE_ACK).toJson());
		}
		if (!transactionManager.isIdle()) {
			startWorker(accessPoint);
		}
	}

	private void failTransaction(ShareableHMIPAccessPoint accessPoint, String reason) {
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		vertx.cancelTimer(transactionManager.getTimerID());
		logger.debug("AP {}: transaction {} failed: {}", accessPoint.getID(),
				transactionManager.getCurrentTransactionID(), reason);
		String callerId = transactionManager.getCurrentTransactionCallerID();
		int requestId = transactionManager.finishTransaction();
		if (callerId != null && !callerId.isEmpty()) {
			publish(new AccessPointNotificationDTO(accessPoint.getID(), callerId, requestId,
					BackendNotificationType.RESPONSE_NAK).toJson());
		}
		if (!transactionManager.isIdle()) {
			startWorker(accessPoint);
		}
	}

	private void startWorker(ShareableHMIPAccessPoint accessPoint) {
		vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
	}

	private void publish(JsonObject notification) {
		vertx.eventBus().publish("backend.notification.hmip", notification);
	}
}
