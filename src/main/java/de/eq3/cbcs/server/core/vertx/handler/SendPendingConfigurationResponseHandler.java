package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;

import io.vertx.core.Vertx;

/**
 * Sends the pending channel configuration that the persistence loaded to the device: all its values (see
 * {@link RestoreConfigurationResponseHandler}).
 */
public class SendPendingConfigurationResponseHandler extends RestoreConfigurationResponseHandler
{
	/**
	 * @param vertx
	 *            the Vert.x instance
	 * @param channelIndex
	 *            the channel
	 * @param device
	 *            the device
	 * @param accessPoint
	 *            the access point of the device
	 * @param callerId
	 *            the caller of the command
	 * @param requestId
	 *            the request of the command
	 */
	public SendPendingConfigurationResponseHandler(Vertx vertx, int channelIndex, IDevice device,
			ShareableHMIPAccessPoint accessPoint, String callerId, int requestId)
	{
		super(vertx, accessPoint, device, channelIndex, callerId, requestId, false);
	}
}
