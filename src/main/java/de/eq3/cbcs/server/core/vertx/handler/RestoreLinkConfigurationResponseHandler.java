package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;

import io.vertx.core.Vertx;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the link configuration that the persistence loaded to the device, as {@link RestoreConfigurationResponseHandler}
 * does for a channel: all parameter lists of the link in one link configuration transaction.
 */
public class RestoreLinkConfigurationResponseHandler extends RestoreConfigurationResponseHandler
{
	private final LinkPartner linkPartner;

	/**
	 * @param vertx
	 *            the Vert.x instance
	 * @param accessPoint
	 *            the access point of the device
	 * @param device
	 *            the device that gets the configuration
	 * @param channelIndex
	 *            the channel
	 * @param linkPartner
	 *            the link partner of the channel
	 * @param callerId
	 *            the caller of the command
	 * @param requestId
	 *            the request of the command
	 * @param deltaToDefault
	 *            true to send only the values that differ from their defaults
	 */
	public RestoreLinkConfigurationResponseHandler(Vertx vertx, ShareableHMIPAccessPoint accessPoint, IDevice device,
			int channelIndex, LinkPartner linkPartner, String callerId, int requestId, boolean deltaToDefault)
	{
		super(vertx, accessPoint, device, channelIndex, callerId, requestId, deltaToDefault);
		this.linkPartner = linkPartner;
	}

	@Override
	protected ConfigurationDescription getDescription(IChannel channel)
	{
		return channel.getChannelDescription().getChannelTypeDescription().getLinkConfigurationDescription();
	}

	@Override
	protected List<Transaction> createTransactions(Map<Integer, Map<Byte, ConfigurationData>> lists,
			Map<Integer, Map<String, Object>> listValues)
	{
		Map<String, Object> values = new HashMap<>();
		for (Map<String, Object> list : listValues.values())
			values.putAll(list);
		return Collections.singletonList(TransactionTaskFactory.createLinkConfigurationTransaction(vertx, device,
				accessPoint, (byte) channelIndex, linkPartner, (byte) linkPartner.getChannelIndex(), lists, values,
				callerId, requestId));
	}
}
