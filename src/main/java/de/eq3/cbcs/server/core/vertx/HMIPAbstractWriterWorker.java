/*
 * Takes queued work for one HMIP access point at a time and runs it as a Vert.x verticle fed
 * through the "rf.out.hmip" address. Each message names an access point; its TransactionManager
 * and its communication adapter are looked up in shared local maps, and the manager's next task is
 * dispatched by command type. Some command types are handled here, such as frame sending,
 * inclusion key-server requests, persistence and object-model commands; the rest go to abstract
 * hooks that subclasses supply. Each completion path cancels the command's timer, finishes the
 * transaction, publishes an ACK or NAK on "backend.notification.hmip", and calls handleNextCommand
 * again while the manager is not idle, so queued tasks run one after another. Inclusion requests
 * become key-server request DTOs built either from fixed values or from fresh random key material,
 * chosen by device type and firmware version.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;
import de.eq3.cbcs.hmipcommand.CommandTypes;
import de.eq3.cbcs.hmipcommand.DevicePersistenceCommand;
import de.eq3.cbcs.hmipcommand.GetInclusionDataCommand;
import de.eq3.cbcs.hmipcommand.ICommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.hmipcommand.SendInclusionAcceptWithLocalKey;
import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.handler.TransactionTimeoutHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServicePropertyHelper;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Subclasses supply the adapter-specific operations; this base class owns the dispatch loop and
 * the transaction bookkeeping they share.
 */
public abstract class HMIPAbstractWriterWorker extends AbstractVerticle implements Handler<Message<JsonObject>>
{
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPAbstractWriterWorker.class);
	/**
	 * Source of the 8-byte one-time key and the 4-byte AP nonce in getKeyServerDataObject; the
	 * old-scheme path does not use it.
	 */
	private final SecureRandom random = new SecureRandom();

	@Override
	public void start() throws Exception
	{
		super.start();
		// persistDevice sends a StartWorkerDTO to this same address to resume the queue after its
		// asynchronous persistence reply, so registering here is what lets that path reach
		// handle() again.
		vertx.eventBus().<JsonObject>consumer("rf.out.hmip", this);
	}

	@Override
	public void handle(Message<JsonObject> message)
	{
		// Only the access point ID is read from the parsed DTO.
		StartWorkerDTO startWorker = new StartWorkerDTO();
		startWorker.init(message.body());

		if (logger.isTraceEnabled())
			logger.trace("handle: message: {}", message.body().toString());

		LocalMap<String, ShareableHMIPAccessPoint> accessPointMap =
			vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		// An unknown ID yields null here, and handleNextCommand then only logs an error.
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(startWorker.getAccessPointId());
		
		LocalMap<String, ICommunicationAdapter> commAdapterMap =
				vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");
		// The adapter map is keyed by the access point's own ID, and a missing access point leaves
		// the adapter null without touching the map.
		ICommunicationAdapter hmipAdapter = accessPoint != null ? commAdapterMap.get(accessPoint.getID()) : null;
		
		handleNextCommand(accessPoint, hmipAdapter);
	}

	/**
	 * Runs the manager's next task, and the branch order decides the outcome. An ICommand with an
	 * adapter runs under a timer. A PERSISTENCE_DEVICE command is reached in the second branch
	 * only when the adapter is null, since it does not use the adapter. Any other task with a null
	 * adapter aborts. A non-command task while the manager is not idle also aborts. Otherwise the
	 * manager is idle and nothing happens beyond trace logging.
	 */
	public void handleNextCommand(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter)
	{
		if (accessPoint != null)
		{
			TransactionManager transactionManager = accessPoint.getTransactionManager();
			Object nextTask = transactionManager.getNextTask();

			if (nextTask != null && nextTask instanceof ICommand && hmipAdapter != null)
			{
				ICommand command = (ICommand) nextTask;

				if (logger.isTraceEnabled())
					logger.trace("AP {}: transaktionID: {}; executing task: {}",
							accessPoint.getID(),
							transactionManager.getCurrentTransaction().getTransactionID(),
							nextTask.toString());

				// Timeout setzen...
				long timerID = vertx.setTimer(
						command.getTimeoutInMilliseconds(),
						new TransactionTimeoutHandler(accessPoint, vertx, command)
				);
				// The timer ID is stored on the manager so that every completion path, including
				// abortTransaction, can cancel it through getTimerID.
				transactionManager.setTimerID(timerID);

				// The timer is started before dispatch, so a handler that completes synchronously,
				// such as executeObjectModelCommand, can already cancel it.
				handleSingleCommand(accessPoint, hmipAdapter, command);
			}
			else if (nextTask != null && nextTask instanceof ICommand
					&& ((ICommand) nextTask).getCommunicationAdapterCommandType() == CommandTypes.PERSISTENCE_DEVICE)
			{
				// This path sets no new timer and does not need the adapter, which is null here.
				ICommand command = (ICommand) nextTask;
				persistDevice(accessPoint, command);
			}
			else if (hmipAdapter == null)
			{
				logger.debug("AP {}: no adapter available, cancel transaction, currentTransaction: {}",
						accessPoint.getID(),
						transactionManager.getCurrentTransaction());
				// abortTransaction hands the null adapter on to handleNextCommand. While tasks
				// remain, that call lands here again, so the loop drains the queue until the
				// manager is idle or a persistence command is reached.
				abortTransaction(accessPoint, hmipAdapter);
			}
			else if (!transactionManager.isIdle())
			{
				// Reached with an adapter present when the next task is null or is not an ICommand
				// but the manager still reports pending work.
				logger.warn("AP {}: Invalid transaction or worker state, task is invalid; " +
						"nextTask: {}; hmipAdapter: {}; currentTransaction: {}",
						accessPoint.getID(),
						nextTask, hmipAdapter, transactionManager.getCurrentTransaction());

				// Transaction canceln!
				abortTransaction(accessPoint, hmipAdapter);
			}
			else if (logger.isTraceEnabled())
			{
				logger.trace("AP {}: no current Transaction; currentTransactionID: {}; " +
						"currentTransaction: {}; nextTask: {}; hmipAdapter: {}",
						accessPoint.getID(),
						transactionManager.getCurrentTransactionID(),
						transactionManager.getCurrentTransaction(),
						nextTask, hmipAdapter);
				if (nextTask != null)
					logger.trace("AP {}: nextTranscation Class: {}",
						accessPoint.getID(),
						nextTask.getClass().getName());
			}
		}
		else
			logger.error("SYSTEM: Invalid or unknown Access Point - cannot send frame!");
	}

	/**
	 * Maps the command type to its handler. A type without a case falls to default and nothing is
	 * done: no timer is cancelled and the transaction stays current.
	 */
	private void handleSingleCommand(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command)
	{
		switch (command.getCommunicationAdapterCommandType())
		{
			case HM_SET_DEFAULT_IP:
					setAddress(accessPoint, hmipAdapter, command);
				break;

			case HM_GET_DEFAULT_IP:
					executeCommadapterGetDefaultIpCommand(accessPoint, hmipAdapter, command);
				break;

			case HM_ADD_LINK_PARTNER:
					addLinkPartner(accessPoint, hmipAdapter, command);
				break;
				
			case HM_REMOVE_LINK_PARTNER:
				removeLinkPartner(accessPoint, hmipAdapter, command);
				break;

			case HM_GET_INCLUSION_DATA:
					getInclusionData(accessPoint, hmipAdapter, command);
				break;

			case HM_SEND_PROTOCOL_FRAME:
					sendProtocolFrame(accessPoint, hmipAdapter, command);
				break;

			case PERSISTENCE_DEVICE:
					persistDevice(accessPoint, command);
				break;

			case OBJECT_MODEL_COMMAND:
					executeObjectModelCommand(accessPoint, hmipAdapter, command);
				break;

			case HM_ACESSPOINT_COPROCESSOR_FACTORY_RESET:
					executeCommadapterFactoryResetCommand(accessPoint, hmipAdapter, command);
				break;

			case HM_ACESSPOINT_COPROCESSOR_GET_DUTY_CYCLE:
					executeCommadapterGetDutyCycleCommand(accessPoint, hmipAdapter, command);
				break;

			case HM_ACESSPOINT_COPROCESSOR_GET_CARRIER_SENSE:
					executeCommadapterGetCarrierSenseCommand(accessPoint, hmipAdapter, command);
				break;
			case HM_SEND_PROTOCOL_FRAME_ON_OTAU_INTERVAL:
					sendProtocolFrameOnOtauInterval(accessPoint, hmipAdapter, command);
				break;
			case HM_CANCEL_OTAU_INTERVAL:
					cancelOtauInterval(accessPoint, hmipAdapter, command);
				break;
			case HM_SEND_INCLUSION_ACCEPT_WITH_LOCAL_KEY:
					// The cast is unchecked, so a command carrying this type but of another class
					// throws ClassCastException here.
					sendInclusionAcceptWithLocalKey(accessPoint, hmipAdapter, (SendInclusionAcceptWithLocalKey)command);
				break;
			case HM_ACCESSPOINT_DISCONNECT:
				disconnectAccessPoint(accessPoint, hmipAdapter, command);
				break;
			case HM_GET_CONNECTION_DATA:
				getConnectionData(accessPoint, hmipAdapter, command);
				break;
			default:
				// unknown / invalid
				break;
		}
	}

	protected abstract void setAddress(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command);

	/**
	 * Only SendFrameCommand instances are handled; any other command is ignored. On success this
	 * method neither cancels the timer nor finishes the transaction. Only an exception from the
	 * send aborts it.
	 */
	protected void sendProtocolFrame(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command)
	{
		if (command instanceof SendFrameCommand)
		{
			SendFrameCommand sendFrame = (SendFrameCommand) command;
			// For inclusion accepts, the device is looked up by the hex string of the new device
			// address to log its ID along with the frame's link and IP destinations.
			if (logger.isDebugEnabled())
				if (sendFrame.getFrame().getFrameType() == HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_ACCEPT)
				{
					DeviceInclusionAcceptFrame acceptFrame = (DeviceInclusionAcceptFrame) sendFrame.getFrame();
					IDevice device = accessPoint.getDevice(ByteArrayUtils.getHexString(acceptFrame.getNewDeviceAddress()));
					logger.debug("AP {}: Inclusion {}: Step 4.3 Send Inclusion Accept to {} ({})",
							accessPoint.getID(),
							device.getID(),
							ByteArrayUtils.getHexString(acceptFrame.getHeader().getDestination()),
							ByteArrayUtils.getHexString(acceptFrame.getHeader().getIpDestination()));
				}
			
			try
			{
				// Maps the sent mode to a burst mode. Both single-burst listener modes give Burst,
				// both triple-burst modes give TrippleBurst, and every other mode, CYCLIC
				// included, gives Normal. For example, CYCLIC_AND_TRIPLE_BURST_LISTENER yields
				// TrippleBurst.
				BurstMode burstMode = BurstMode.Normal; // => SentMode.CYCLIC
				switch (sendFrame.getSentMode()) {
				case CYCLIC_AND_SINGLE_BURST_LISTENER:
				case SINGLE_BURST_LISTENER:
					burstMode = BurstMode.Burst;
					break;
				case TRIPLE_BURST_LISTENER:
				case CYCLIC_AND_TRIPLE_BURST_LISTENER:
					burstMode = BurstMode.TrippleBurst;
					break;
				default:
					burstMode = BurstMode.Normal;
					break;
				}
				
				// The frame bytes go out tagged with the access point ID and the current
				// transaction ID.
				hmipAdapter.sendProtocolFrame(
					sendFrame.getData(),
					burstMode,
					accessPoint.getID(),
					accessPoint.getTransactionManager().getCurrentTransactionID()
				);
			}
			catch (Exception e)
			{
				// Any exception, including one from the adapter, aborts the transaction, which
				// sends a NAK when there is a caller and continues the queue.
				logger.trace("AP " + accessPoint.getID() + ": Could not send protocol frame " + sendFrame.getFrame().toString(), e);
				abortTransaction(accessPoint, hmipAdapter);
			}
		}
	}

	/**
	 * Turns an inclusion request into a key-server request sent on "keyserver.out.hmip". The
	 * transaction is finished right after its timer is cancelled, before the request is built, so
	 * no ACK is published for it. A command of another class, or a null inclusion request, leaves
	 * the timer running and the transaction current.
	 */
	protected void getInclusionData(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command)
	{
		if (command instanceof GetInclusionDataCommand)
		{
			GetInclusionDataCommand inclusionDataRequest = (GetInclusionDataCommand) command;
			DeviceInclusionRequestFrame inclusionRequest = inclusionDataRequest.getInclusionRequest();

			if (inclusionRequest != null)
			{
				try
				{
					TransactionManager transactionManager = accessPoint.getTransactionManager();
					vertx.cancelTimer(transactionManager.getTimerID());
					transactionManager.finishTransaction();

					if (logger.isDebugEnabled())
						logger.debug("AP {}: Inclusion {}: Step 2 GetInclusionData {} ({})",
							accessPoint.getID(),
							ByteArrayUtils.getHexString(inclusionRequest.getSGTIN()),
							ByteArrayUtils.getHexString(inclusionRequest.getHeader().getSource()),
							ByteArrayUtils.getHexString(inclusionRequest.getHeader().getIpSource()));

					// A true result selects the fixed-value scheme in getOldKeyServerDataObject;
					// false selects the random-key scheme.
					boolean oldKeyServer = isPostProductiveKeyExchangeVersion(inclusionRequest);

					if (oldKeyServer)
					{
						InclusionKeyServerRequestDTO requestDTO =
								getOldKeyServerDataObject(accessPoint, inclusionRequest, inclusionDataRequest.getNewDeviceAddress());
						// Sent without a reply handler, so no outcome from the key server reaches
						// this transaction.
						vertx.eventBus().send("keyserver.out.hmip", requestDTO.toJson());
					}
					else
					{
						InclusionKeyServerRequestDTO requestDTO =
								getKeyServerDataObject(accessPoint, inclusionRequest, inclusionDataRequest.getNewDeviceAddress());

						// A link-layer source that differs from the IP source means the frame came
						// through another node, and that node's address is recorded as the joining
						// device's router address.
						if (!Arrays.equals(inclusionRequest.getHeader().getSource(), inclusionRequest.getHeader().getIpSource()))
							requestDTO.setJoiningDeviceRouterAddress(inclusionRequest.getHeader().getSource());

						vertx.eventBus().send("keyserver.out.hmip", requestDTO.toJson());
					}

					// The finished transaction may leave further queued work, which is run
					// directly here.
					if (!transactionManager.isIdle())
						handleNextCommand(accessPoint, hmipAdapter);
				} 
				catch (Exception e)
				{
					// Transaction canceln!
					logger.trace("Could not create key server data", e);
					// Any failure in building or sending the request aborts whatever transaction
					// is current at that point, since the inclusion transaction was already
					// finished above.
					abortTransaction(accessPoint, hmipAdapter);
				}
			}
		}
	}

	protected abstract void getConnectionData(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command);
	
	protected abstract void addLinkPartner(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command);

	protected abstract void removeLinkPartner(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command);
	
	/**
	 * The reply arrives asynchronously, so the queue is resumed by sending a StartWorkerDTO to
	 * "rf.out.hmip" rather than by calling handleNextCommand. Commands of other classes are
	 * ignored.
	 */
	protected void persistDevice(final ShareableHMIPAccessPoint accessPoint, ICommand command)
	{
		if (command instanceof DevicePersistenceCommand)
		{
			DevicePersistenceCommand persistenceCommand = (DevicePersistenceCommand) command;
			JsonObject jsonObject = new JsonObject(persistenceCommand.getCommandData());

			vertx.eventBus().send("persistence.hmip", jsonObject, new Handler<AsyncResult<Message<String>>>()
			{
				@Override
				public void handle(AsyncResult<Message<String>> message)
				{
					// Not persisted: the transaction fails
					if (message.failed())
					{
						// A failed reply aborts the transaction. The adapter is fetched again from
						// the shared map at reply time because none is passed into this method.
						abortTransaction(accessPoint, vertx.sharedData().<String, ICommunicationAdapter>getLocalMap(
								"localserver.hmip.trx.comm.adapter").get(accessPoint.getID()));
						return;
					}
					TransactionManager transactionManager = accessPoint.getTransactionManager();
					vertx.cancelTimer(transactionManager.getTimerID());

					// Nachricht abschicken, dass die Transaction erfolgreich beendet wurde
					if (transactionManager.taskFinishedSuccessfully())
					{
						// The caller ID is read before finishTransaction so the ACK names the
						// caller of the transaction being finished.
						String callerID = transactionManager.getCurrentTransactionCallerID();
						int requestID = transactionManager.finishTransaction();
						AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
							accessPoint.getID(),
							callerID,
							requestID,
							BackendNotificationType.RESPONSE_ACK
						);
						vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
					}

					// Anforderung des nächsten Tasks im Transaction Manager,
					// nur wenn es noch Tasks gibt
					if (!transactionManager.isIdle())
					{
						vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
					}
				}
			});
		}
	}

	/**
	 * executeCommand runs synchronously. If it returns false, the transaction is aborted with a
	 * NAK. Commands that are not AbstractObjectModelCommand instances are ignored and their timer
	 * keeps running.
	 */
	protected void executeObjectModelCommand(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command)
	{
		if (command instanceof AbstractObjectModelCommand)
		{
			TransactionManager transactionManager = accessPoint.getTransactionManager();
			AbstractObjectModelCommand objectModelCommand = (AbstractObjectModelCommand) command;

			if (objectModelCommand.executeCommand())
			{
				vertx.cancelTimer(transactionManager.getTimerID());

				// The transaction is finished and ACKed only when taskFinishedSuccessfully returns
				// true. Otherwise it stays current, and its next task is picked up by the idle
				// check below.
				if (transactionManager.taskFinishedSuccessfully())
				{
					String callerID = transactionManager.getCurrentTransactionCallerID();
					int requestID = transactionManager.finishTransaction();
					AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
						accessPoint.getID(),
						callerID,
						requestID,
						BackendNotificationType.RESPONSE_ACK
					);
					vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
				}

				if (!transactionManager.isIdle())
					handleNextCommand(accessPoint, hmipAdapter);
			}
			else
				abortTransaction(accessPoint, hmipAdapter);
		}
	}

	protected abstract void executeCommadapterFactoryResetCommand(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command);

	protected abstract void executeCommadapterGetDutyCycleCommand(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command);

	protected abstract void executeCommadapterGetCarrierSenseCommand(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command);

	protected abstract void executeCommadapterGetDefaultIpCommand(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command);

	protected abstract void sendProtocolFrameOnOtauInterval(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command);
	
	protected abstract void cancelOtauInterval(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command);

	protected abstract void disconnectAccessPoint(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command);
	
	
	/**
	 * Cancels the timer and finishes the current transaction. A NAK is published only for a
	 * non-null, non-empty caller ID, so transactions without a caller end silently. It then
	 * recurses through handleNextCommand while work remains.
	 */
	protected void abortTransaction(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter)
	{
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		vertx.cancelTimer(transactionManager.getTimerID());

		// The transaction ID is captured before finishTransaction so that the debug log can still
		// report it.
		int currentTransactionId = transactionManager.getCurrentTransactionID();
		String callerID = transactionManager.getCurrentTransactionCallerID();
		int requestID = transactionManager.finishTransaction();
		
		if ((callerID != null) && (!callerID.isEmpty()))
		{
			if (logger.isDebugEnabled())
				logger.debug("abortTransaction: AP: {}; transactionID: {}; requestID: {}; callerID: {}",
						accessPoint.getID(),
						currentTransactionId,
						requestID,
						callerID);

			AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
				accessPoint.getID(),
				callerID,
				requestID,
				BackendNotificationType.RESPONSE_NAK
			);
			vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
		}
		if (!transactionManager.isIdle())
			handleNextCommand(accessPoint, hmipAdapter);
	}
	
	protected abstract void sendInclusionAcceptWithLocalKey(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, SendInclusionAcceptWithLocalKey command);
	

	/**
	 * Get Keyserver Data Object for the OLD key server version
	 */
	private InclusionKeyServerRequestDTO getOldKeyServerDataObject(
			IAccessPoint accessPoint,
			DeviceInclusionRequestFrame inclusionRequest,
			byte[] newDeviceAddress
		) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidParameterLengthException
	{
		// Builds the request for the fixed-value scheme from constant byte arrays and marks it
		// with version flag 0.
		byte[] nonceKS = new byte[] {
			0x01,
			0x23,
			0x45,
			0x67
		};
		byte[] oneTimeKeyMIC = new byte[] {
			(byte) 0x89,
			(byte) 0x01,
			(byte) 0x23,
			(byte) 0x45
		};

		// Fixed one time key
		byte[] oneTimeKey = new byte[] {
			(byte) 0x67,
			(byte) 0x89,
			(byte) 0x01,
			(byte) 0x23,
			(byte) 0x45,
			(byte) 0x67,
			(byte) 0x89,
			(byte) 0x01
		};

		// ADRNWK_OTK_auth
		byte[] encryptionOneTimeKey = new byte[nonceKS.length + oneTimeKeyMIC.length + oneTimeKey.length];
		// The 16-byte buffer is laid out as nonceKS at offset 0 (4 bytes), oneTimeKeyMIC at offset
		// 4 (4 bytes) and oneTimeKey at offset 8 (8 bytes), giving 4 + 4 + 8 = 16.
		System.arraycopy(nonceKS, 0, encryptionOneTimeKey, 0, nonceKS.length);
		System.arraycopy(oneTimeKeyMIC, 0, encryptionOneTimeKey, nonceKS.length, oneTimeKeyMIC.length);
		System.arraycopy(oneTimeKey, 0, encryptionOneTimeKey, nonceKS.length + oneTimeKeyMIC.length, oneTimeKey.length);

		// get network key
		byte[] networkKey = getNetworkKey();
		// nonceAP refers to the same array as encryptionOneTimeKey, so the same 16 bytes serve as
		// the XOR input and as the AP nonce stored in the DTO.
		byte[] nonceAP = encryptionOneTimeKey;
		byte[] encryptedNetworkKey = CbcMacAes.encryptNetworkKey(
			inclusionRequest.getSGTIN(),
			inclusionRequest.getNonce(),
			encryptionOneTimeKey,
			networkKey
		);

		// Encrypt the network key with the static AP MASTER KEY
		byte[] apKeyEncryptedNWK = CbcMacAes.xorDataWithEncryptedData(
			nonceAP,
			KeyServerWorker.DUMMY_AP_MASTER_KEY,
			encryptedNetworkKey
		);

		// Now create Data to send to Keyserver
		InclusionKeyServerRequestDTO requestDTO = new InclusionKeyServerRequestDTO(
			accessPoint.getID(),
			inclusionRequest.getSGTIN(),
			inclusionRequest.getNonce(),
			inclusionRequest.getMicJD(),
			new byte[] { 0, 0, 0, 0 },	// Empty MIC
			apKeyEncryptedNWK,
			oneTimeKeyMIC,
			oneTimeKey,
			nonceAP,
			inclusionRequest.getHeader().getIpSource(),
			newDeviceAddress,
			inclusionRequest.getOperationMode(),
			inclusionRequest.getManufacturerFirmwareVersion(),
			0
		);

		// The whitelist is keyed by the hex SGTIN, and a stored inclusion key is attached to the
		// request only when one is present.
		InclusionMetadata metadata = accessPoint.getInclusionDataFromWhiteList(
			ByteArrayUtils.getHexString(inclusionRequest.getSGTIN())
		);

		if (metadata != null && metadata.getInclusionKey() != null)
			requestDTO.setJoiningDeviceKey(metadata.getInclusionKey());

		return requestDTO;
	}

	/**
	 * Get Keyserver Data Object for NEW key server version
	 */
	private InclusionKeyServerRequestDTO getKeyServerDataObject(
			ShareableHMIPAccessPoint accessPoint,
			DeviceInclusionRequestFrame inclusionRequest,
			byte[] newDeviceAddress
		) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidParameterLengthException
	{
		// Generate a random value to use for encrypting.
		// This is our own ONE TIME KEY
		// Please note, that there are is no check, if this value has already
		// used. The chance of duplicated values is very low...
		byte[] oneTimeKey = new byte[8];
		// Builds the request for the random-key scheme and marks it with version flag 1. The
		// network key is first encrypted and MIC'd under the device OTK concatenated with a fresh
		// 8-byte random OTK. That result is then encrypted and MIC'd again under
		// DUMMY_AP_MASTER_KEY, using a second nonce built from the random AP nonce.
		random.nextBytes(oneTimeKey);

		// AP nonce
		byte[] nonceAP = new byte[4];
		random.nextBytes(nonceAP);

		// Get network key to send it to new device
		byte[] networkKey = getNetworkKey();
		// The combined key length is the device OTK length plus 8; an 8-byte device OTK, for
		// example, gives a 16-byte key, with the device part first.
		byte[] encryptionOneTimeKey = new byte[inclusionRequest.getJoiningDeviceOTK().length + oneTimeKey.length];

		// Concatenate device OTK and own OTK
		System.arraycopy(inclusionRequest.getJoiningDeviceOTK(), 0, encryptionOneTimeKey, 0, inclusionRequest.getJoiningDeviceOTK().length);
		System.arraycopy(oneTimeKey, 0, encryptionOneTimeKey, inclusionRequest.getJoiningDeviceOTK().length, oneTimeKey.length);

		// OTK encryption of network key
		byte[] nonce = CbcMacAes.getNetworkKeyExchangeNonce(
			inclusionRequest.getSGTIN(),
			inclusionRequest.getNonce()
		);
		byte[] otkMIC = CbcMacAes.calculateMIC(encryptionOneTimeKey, networkKey, nonce);
		byte[] otkEncNWK = CbcMacAes.encryptOrDecrypt(encryptionOneTimeKey, networkKey, nonce);

		// AP MASTER KEY Encryption of network key
		nonce = CbcMacAes.getNetworkKeyExchangeNonce(
			inclusionRequest.getSGTIN(),
			nonceAP
		);
		byte[] apKeyMIC = CbcMacAes.calculateMIC(KeyServerWorker.DUMMY_AP_MASTER_KEY, otkEncNWK, nonce);
		byte[] apKeyEncNWK = CbcMacAes.encryptOrDecrypt(KeyServerWorker.DUMMY_AP_MASTER_KEY, otkEncNWK, nonce);

		InclusionKeyServerRequestDTO requestDTO = new InclusionKeyServerRequestDTO(
			accessPoint.getID(),
			inclusionRequest.getSGTIN(),
			inclusionRequest.getNonce(), 
			inclusionRequest.getMicJD(),
			apKeyMIC,
			apKeyEncNWK,
			otkMIC,
			oneTimeKey,
			nonceAP,
			inclusionRequest.getHeader().getIpSource(),
			newDeviceAddress,
			inclusionRequest.getOperationMode(),
			inclusionRequest.getManufacturerFirmwareVersion(),
			1
		);

		// This makes the request carry the router address when the link and IP sources differ, the
		// same rule getInclusionData applies after this method returns.
		if (!Arrays.equals(inclusionRequest.getHeader().getSource(), inclusionRequest.getHeader().getIpSource()))
			requestDTO.setJoiningDeviceRouterAddress(inclusionRequest.getHeader().getSource());

		InclusionMetadata metadata = accessPoint.getInclusionDataFromWhiteList(
				ByteArrayUtils.getHexString(inclusionRequest.getSGTIN())
		);

		if (metadata != null && metadata.getInclusionKey() != null)
			requestDTO.setJoiningDeviceKey(metadata.getInclusionKey());

		return requestDTO;
	}

	/**
	 * Returns the configured network key, the default key if none is configured,
	 * or <code>null</code> if the configuration could not be read.
	 */
	private byte[] getNetworkKey()
	{
		// Returns the built-in 16-byte array unless configuration supplies a non-empty value. An
		// IOException makes the result null, and callers pass that on to the CbcMacAes calls
		// unchecked.
		byte[] networkKey = new byte[] {
			(byte) 0x01,
			(byte) 0x02,
			(byte) 0x03,
			(byte) 0x04,

			(byte) 0x01,
			(byte) 0x02,
			(byte) 0x03,
			(byte) 0x04,

			(byte) 0x01,
			(byte) 0x02,
			(byte) 0x03,
			(byte) 0x04,

			(byte) 0x01,
			(byte) 0x02,
			(byte) 0x03,
			(byte) 0x04
		};

		try
		{
			String configuredNetworkKey = ServicePropertyHelper.get(
				"Network.Key",
				"Network.Key.File",
				"");

			// A null or empty configured value keeps the built-in array. A configured value is
			// converted by ByteArrayUtils.getBytes, and its length is not checked here.
			if (configuredNetworkKey != null && !configuredNetworkKey.isEmpty())
				networkKey = ByteArrayUtils.getBytes(configuredNetworkKey);
		}
		catch (IOException e)
		{
			logger.error("Error while trying to load network key from configuration:", e);
			networkKey = null;
		}

		return networkKey;
	}
	
	/**
	 * Is used to decide, if OLD or NEW key exchange protocol have to be used for this device
	 * 
	 * @param inclusionRequest the request to decide
	 * 
	 * @return <code>true</code>, if OLD Key Server protocol has to be used,
	 * <code>false</code> if NEW Key Server protocol has to be used (default).
	 */
	public static boolean isPostProductiveKeyExchangeVersion(DeviceInclusionRequestFrame inclusionRequest)
	{
		// Each listed manufacturer device type has its own firmware threshold, and a firmware
		// version below it selects the old scheme. For example, type 262 with firmware 65537
		// returns true, while 65538 returns false. Any type not listed returns false.
		boolean oldKeyServer = false;

		switch (inclusionRequest.getManufacturerDeviceType())
		{
			case 256:
				if (inclusionRequest.getManufacturerFirmwareVersion() < 66049)
					oldKeyServer = true;
				break;

			case 257:
				if (inclusionRequest.getManufacturerFirmwareVersion() < 68096)
					oldKeyServer = true;
				break;

			case 258:
				if (inclusionRequest.getManufacturerFirmwareVersion() < 68103)
					oldKeyServer = true;
				break;

			case 261:
				if (inclusionRequest.getManufacturerFirmwareVersion() < 65539)
					oldKeyServer = true;
				break;

			case 262:
				if (inclusionRequest.getManufacturerFirmwareVersion() < 65538)
					oldKeyServer = true;
				break;

			case 263:
				if (inclusionRequest.getManufacturerFirmwareVersion() < 65538)
					oldKeyServer = true;
				break;

			case 266:
				if (inclusionRequest.getManufacturerFirmwareVersion() < 65539)
					oldKeyServer = true;
				break;

			case 267:
				if (inclusionRequest.getManufacturerFirmwareVersion() < 65544)
					oldKeyServer = true;
				break;

			case 269:
				if (inclusionRequest.getManufacturerFirmwareVersion() < 65546)
					oldKeyServer = true;
				break;

			case 273:
				if (inclusionRequest.getManufacturerFirmwareVersion() < 2304)
					oldKeyServer = true;
				break;
			
			default:
				// nothing to detect
				break;
		}

		return oldKeyServer;
	}
}
