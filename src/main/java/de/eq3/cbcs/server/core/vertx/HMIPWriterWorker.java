/*
 * Implements the per-command hooks of the abstract writer: each override takes the running
 * command, reads the fields it needs (casting to the concrete command type where required) and
 * calls the matching adapter method. All of them go through execute, which adds the access point
 * id and the current transaction id as the last two arguments and aborts the transaction if the
 * adapter call throws. getBurstMode turns a frame command's sent mode into the adapter's burst
 * mode.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.hmipcommand.AddLinkPartnerCommand;
import de.eq3.cbcs.hmipcommand.GetConnectionDataCommand;
import de.eq3.cbcs.hmipcommand.ICommand;
import de.eq3.cbcs.hmipcommand.RemoveLinkPartnerCommand;
import de.eq3.cbcs.hmipcommand.SendFrameOnOtauIntervalCommand;
import de.eq3.cbcs.hmipcommand.SendInclusionAcceptWithLocalKey;
import de.eq3.cbcs.hmipcommand.SetIPAddressCommand;
import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

/**
 * The writer of the access points (CoreVerticleIdentifier.WORKER_RFD_HMIP_WRITER): runs the transaction tasks on
 * "rf.out.hmip" (see {@link HMIPAbstractWriterWorker}) and hands the coprocessor tasks to the access point's
 * {@link ICommunicationAdapter}. The adapter's answer, carrying the access point id and the transaction id, finishes
 * the task; if it does not come, the task's timeout retries or fails it.
 */
public class HMIPWriterWorker extends HMIPAbstractWriterWorker
{
	/**
	 * Static and shared by all instances; adapter failures are logged at trace level only.
	 */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPWriterWorker.class);

	/** One call of the adapter for the running task. */
	private interface AdapterCall
	{
		/**
		 * Method references such as hmipAdapter::factoryReset fit this type, so those adapter
		 * methods take just the access point id and the transaction id.
		 */
		void call(String accessPointId, int transactionId) throws Exception;
	}

	/**
	 * Makes the adapter call for the running task; if the call fails, the transaction is aborted.
	 */
	private void execute(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command, AdapterCall call)
	{
		try
		{
			// The transaction id is read at call time, so the adapter gets the id of the
			// transaction that is running when the call is made.
			call.call(accessPoint.getID(), accessPoint.getTransactionManager().getCurrentTransactionID());
		}
		catch (Exception e)
		{
			// The exception is not rethrown: after logging, the transaction is aborted and the
			// hook returns normally.
			logger.trace("AP " + accessPoint.getID() + ": could not execute " + command, e);
			abortTransaction(accessPoint, hmipAdapter);
		}
	}

	@Override
	protected void setAddress(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command)
	{
		// The cast sits inside the lambda, so a command of another type throws ClassCastException
		// inside execute and aborts the transaction.
		execute(accessPoint, hmipAdapter, command,
				(id, tx) -> hmipAdapter.setDefaultIP(((SetIPAddressCommand) command).getIpAddress(), id, tx));
	}

	@Override
	protected void getConnectionData(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command)
	{
		// Here the cast runs before execute, so a command of another type throws to the caller
		// instead of aborting the transaction.
		GetConnectionDataCommand c = (GetConnectionDataCommand) command;
		execute(accessPoint, hmipAdapter, command, (id, tx) -> hmipAdapter.getConnectionData(
				c.getAccessPointNonce(), c.getAccessPointMic(), c.getWebSocketKey(), c.getRouterSgtin(), id, tx));
	}

	/** A device behind a router is entered with the router's address, whose frames carry its frames. */
	@Override
	protected void addLinkPartner(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command)
	{
		AddLinkPartnerCommand c = (AddLinkPartnerCommand) command;
		// A non-null router address is sent in place of the device's own address; if it is null,
		// the device address is used.
		execute(accessPoint, hmipAdapter, command, (id, tx) -> hmipAdapter.addLinkPartner(
				c.getRouterAddress() != null ? c.getRouterAddress() : c.getAddress(), id, tx));
	}

	@Override
	protected void removeLinkPartner(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command)
	{
		execute(accessPoint, hmipAdapter, command,
				(id, tx) -> hmipAdapter.removeLinkPartner(((RemoveLinkPartnerCommand) command).getAddress(), id, tx));
	}

	@Override
	protected void executeCommadapterFactoryResetCommand(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command)
	{
		// With no command fields to pass, the adapter method gets only the id and the transaction
		// id.
		execute(accessPoint, hmipAdapter, command, hmipAdapter::factoryReset);
	}

	@Override
	protected void executeCommadapterGetDutyCycleCommand(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command)
	{
		execute(accessPoint, hmipAdapter, command, hmipAdapter::getDutyCycle);
	}

	@Override
	protected void executeCommadapterGetCarrierSenseCommand(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command)
	{
		execute(accessPoint, hmipAdapter, command, hmipAdapter::getCarrierSense);
	}

	@Override
	protected void executeCommadapterGetDefaultIpCommand(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command)
	{
		execute(accessPoint, hmipAdapter, command, hmipAdapter::getDefaultIP);
	}

	@Override
	protected void sendProtocolFrameOnOtauInterval(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command)
	{
		// Cast outside execute, as in getConnectionData; the start-new-interval flag is passed
		// through unchanged.
		SendFrameOnOtauIntervalCommand c = (SendFrameOnOtauIntervalCommand) command;
		execute(accessPoint, hmipAdapter, command, (id, tx) -> hmipAdapter.sendProtocolFrameOnOtauInterval(
				c.getData(), getBurstMode(c), c.isStartNewOtauInterval(), id, tx));
	}

	@Override
	protected void cancelOtauInterval(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command)
	{
		execute(accessPoint, hmipAdapter, command, hmipAdapter::cancelOtauInterval);
	}

	@Override
	protected void disconnectAccessPoint(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, ICommand command)
	{
		execute(accessPoint, hmipAdapter, command, hmipAdapter::disconnect);
	}

	@Override
	protected void sendInclusionAcceptWithLocalKey(ShareableHMIPAccessPoint accessPoint, ICommunicationAdapter hmipAdapter, SendInclusionAcceptWithLocalKey command)
	{
		// The signature already types the command, so no cast is needed.
		execute(accessPoint, hmipAdapter, command, (id, tx) -> hmipAdapter.sendInclusionAcceptWithLocalKey(
				command.getInclusionRequest(), command.getNewDeviceAddress(), command.getJoiningDeviceLocalKey(),
				command.getSequenceNumber(), id, tx));
	}

	/** The burst mode of the receiver's listener mode, as in {@link #sendProtocolFrame}. */
	private static BurstMode getBurstMode(SendFrameOnOtauIntervalCommand command)
	{
		// For example, SINGLE_BURST_LISTENER gives Burst and TRIPLE_BURST_LISTENER gives
		// TrippleBurst. A null sent mode makes the switch throw NullPointerException; because this
		// runs inside the lambda, that aborts the transaction.
		switch (command.getSentMode())
		{
			case CYCLIC_AND_SINGLE_BURST_LISTENER:
			case SINGLE_BURST_LISTENER:
				return BurstMode.Burst;
			case TRIPLE_BURST_LISTENER:
			case CYCLIC_AND_TRIPLE_BURST_LISTENER:
				return BurstMode.TrippleBurst;
			// Every other sent mode, including any not listed here, falls back to Normal.
			default:
				return BurstMode.Normal;
		}
	}
}
