package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;

import io.vertx.core.Vertx;

/**
 * Sends the pending link configuration that the persistence loaded to the device: all its values (see
 * {@link RestoreLinkConfigurationResponseHandler}).
 */
public class SendLinkPendingConfigurationResponseHandler extends RestoreLinkConfigurationResponseHandler
{
	/**
	 * @param vertx
	 *            the Vert.x instance
	 * @param device
	 *            the device
	 * @param linkPartner
	 *            the link partner of the channel
	 * @param channelIndex
	 *            the channel
	 * @param accessPoint
	 *            the access point of the device
	 * @param callerId
	 *            the caller of the command
	 * @param requestId
	 *            the request of the command
	 */
	public SendLinkPendingConfigurationResponseHandler(Vertx vertx, IDevice device, LinkPartner linkPartner,
			int channelIndex, ShareableHMIPAccessPoint accessPoint, String callerId, int requestId)
	{
		super(vertx, accessPoint, device, channelIndex, linkPartner, callerId, requestId, false);
	}
}
