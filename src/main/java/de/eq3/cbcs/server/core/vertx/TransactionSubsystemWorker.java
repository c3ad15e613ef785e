/*
 * Takes configuration-read commands from the event bus and answers each with either a backend
 * failure notification or a queued read transaction. The access point and the device are looked up
 * in the Vert.x local shared maps, and handle checks them before anything is built.
 * createReadConfigurationTransaction then turns the command into one SendFrameCommand per
 * parameter list, stamped with the access point's application sequence number. The writer on
 * "rf.out.hmip" is started only when the access point's transaction manager returns true from
 * addTransaction.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicLinkCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The transaction subsystem (CoreVerticleIdentifier.WORKER_RFD_TRANSACTION_SUBSYSTEM): takes the commands on
 * "transaction.subsystem" ({@link TransactionSubsystemDynamicLinkCommandDTO} or its base), builds the transaction
 * that reads the configuration of a device channel or of one of its links (one data request per parameter list),
 * queues it on the access point's TransactionManager and starts the writer on "rf.out.hmip" when the manager was
 * idle. A command that cannot be carried out is answered on "backend.notification.hmip".
 */
public class TransactionSubsystemWorker extends AbstractVerticle implements Handler<Message<JsonObject>>
{
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(TransactionSubsystemWorker.class);

	@Override
	public void start() throws Exception
	{
		super.start();
		// Registers this verticle as the handler, so every message on "transaction.subsystem"
		// reaches handle on this verticle's context.
		vertx.eventBus().<JsonObject>consumer("transaction.subsystem", this);
	}

	@Override
	public void handle(Message<JsonObject> message)
	{
		// Every body is parsed as the link DTO, whatever its command type.
		TransactionSubsystemDynamicLinkCommandDTO command = new TransactionSubsystemDynamicLinkCommandDTO();
		command.init(message.body());
		ShareableHMIPAccessPoint accessPoint = vertx.sharedData()
				.<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(command.getAccessPointId());
		ShareableHMIPDevice device = vertx.sharedData()
				.<String, ShareableHMIPDevice>getLocalMap("devicemanagement.hmip.devices").get(command.getDeviceId());

		// At most one failure is set, and the first failing check decides its type. A transaction
		// is built only when every check passes.
		BackendNotificationType failure = null;
		Transaction transaction = null;
		// A device attached to another access point is reported as unknown. A device with no
		// access point at all passes this check.
		if (accessPoint == null)
			failure = BackendNotificationType.UNKNOWN_ACCESS_POINT;
		else if (device == null || device.getAccessPoint() != null && !accessPoint.getID().equals(device.getAccessPoint().getID()))
			failure = BackendNotificationType.UNKNOWN_DEVICE;
		else if (command.getCommandType() == TransactionSubsystemCommandType.UNKNOWN)
			failure = BackendNotificationType.RESPONSE_NAK;
		else
		{
			try
			{
				transaction = createReadConfigurationTransaction(accessPoint, device, command);
				// A null result means the channel type has no configuration description for this
				// command, or that description has no parameter lists.
				if (transaction == null)
					failure = BackendNotificationType.SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED;
			}
			catch (IllegalArgumentException | InvalidParameterLengthException e)
			{
				logger.debug("AP {}: cannot read configuration of {}: {}", command.getAccessPointId(), command.getDeviceId(), e.getMessage());
				// A missing channel, a missing link partner and a bad partner address all end as
				// INVALID_CHANNEL for the caller.
				failure = BackendNotificationType.INVALID_CHANNEL;
			}
		}

		// Failures are published to all backends with the caller and request ids so the requester
		// can match them. On success nothing is answered here.
		if (failure != null)
			vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(command.getAccessPointId(),
					command.getCallerId(), command.getRequestId(), failure).toJson());
		else if (accessPoint.getTransactionManager().addTransaction(transaction))
			vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
	}

	/**
	 * @return the transaction with one data request per parameter list of the channel's (or link's) configuration,
	 *         or null if there is no configuration to read
	 * @throws IllegalArgumentException
	 *             if the channel or the link does not exist
	 * @throws InvalidParameterLengthException
	 *             if the link partner's address is invalid
	 */
	private static Transaction createReadConfigurationTransaction(ShareableHMIPAccessPoint accessPoint, IDevice device,
			TransactionSubsystemDynamicLinkCommandDTO command) throws InvalidParameterLengthException
	{
		// Every command type other than the link one, and other than UNKNOWN (already refused),
		// reads the channel's own configuration.
		boolean link = command.getCommandType() == TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG;
		IChannel channel = device.getChannel(command.getChannelIndex());
		if (channel == null)
			throw new IllegalArgumentException("no channel " + command.getChannelIndex());
		LinkPartnerAddress linkPartnerAddress = null;
		if (link)
		{
			// The partner is found by its device id and channel index on this channel.
			LinkPartner linkPartner = channel.getLinkPartner(command.getLinkPartnerDeviceId(), command.getLinkPartnerChannelIndex());
			if (linkPartner == null)
				throw new IllegalArgumentException("no link to " + command.getLinkPartnerDeviceId());
			// For a plain channel read, linkPartnerAddress stays null and goes into the frame as
			// null.
			linkPartnerAddress = new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, ByteArrayUtils.getBytes(linkPartner.getAddress()));
		}

		ChannelTypeDescription type = channel.getChannelDescription().getChannelTypeDescription();
		// The link variant reads the per-link parameter lists and the other reads the channel's
		// lists.
		ConfigurationDescription description = link ? type.getLinkConfigurationDescription() : type.getConfigurationDescription();
		if (description == null || description.getParameterLists().isEmpty())
			return null;

		List<Object> tasks = new ArrayList<>();
		ListenerMode listenerMode = device.getListenerMode();
		// Each key of the parameter list map gives one request, in the map's key order. For
		// example, lists {0, 1} give two frames.
		for (Integer list : description.getParameterLists().keySet())
		{
			// The channel index, partner channel index and list key are cast to byte, keeping only
			// the low 8 bits. For example, channel 300 is sent as 44, and list 200 becomes -56.
			tasks.add(new SendFrameCommand(HomeMaticIPFrameFactory.createConfigurationDataRequest(new byte[3],
					ByteArrayUtils.getBytes(device.getAddress()), true, accessPoint.getApplicationSequenceNumber(),
					(byte) command.getChannelIndex(), linkPartnerAddress, (byte) command.getLinkPartnerChannelIndex(),
					list.byteValue(), (byte) 0), listenerMode));
			listenerMode = ListenerMode.PERMANENT_LISTENER; // the device stays awake after the first request
		}
		// The priority uses the device's real listener mode, not the local variable that the loop
		// overwrote. Only this device is listed as affected.
		return new Transaction(tasks, TransactionPriority.getByListenerMode(device.getListenerMode()),
				command.getCallerId(), command.getRequestId(), Collections.<IDevice>singletonList(device));
	}
}
