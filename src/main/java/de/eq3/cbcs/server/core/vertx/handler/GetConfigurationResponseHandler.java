package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

/**
 * Turns the configuration (of a channel or of a link) that the persistence loaded into a RESPONSE_CONFIG_DATA
 * notification to the caller on "backend.notification.hmip"; RESPONSE_NAK if the persistence failed.
 */
public class GetConfigurationResponseHandler implements Handler<AsyncResult<Message<JsonObject>>>
{
	private final Vertx vertx;
	private final String accessPointId;
	private final String deviceId;
	private final int channelIndex;
	private final String callerId;
	private final int requestId;

	/**
	 * @param vertx
	 *            the Vert.x instance
	 * @param accessPointId
	 *            the access point of the device
	 * @param deviceId
	 *            the device
	 * @param channelIndex
	 *            the channel
	 * @param callerId
	 *            the caller of the command
	 * @param requestId
	 *            the request of the command
	 */
	public GetConfigurationResponseHandler(Vertx vertx, String accessPointId, String deviceId, int channelIndex,
			String callerId, int requestId)
	{
		this.vertx = vertx;
		this.accessPointId = accessPointId;
		this.deviceId = deviceId;
		this.channelIndex = channelIndex;
		this.callerId = callerId;
		this.requestId = requestId;
	}

	@Override
	public void handle(AsyncResult<Message<JsonObject>> event)
	{
		JsonObject notification = event.succeeded()
				? new DeviceChannelValuesNotificationDTO(accessPointId, deviceId, channelIndex, callerId, requestId,
						BackendNotificationType.RESPONSE_CONFIG_DATA, event.result().body().getMap()).toJson()
				: new AccessPointNotificationDTO(accessPointId, callerId, requestId, BackendNotificationType.RESPONSE_NAK).toJson();
		vertx.eventBus().publish("backend.notification.hmip", notification);
	}
}
