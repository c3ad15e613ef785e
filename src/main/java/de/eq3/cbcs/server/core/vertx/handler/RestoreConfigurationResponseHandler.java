package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelParameterNotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Sends the channel configuration that the persistence loaded to the device: the values are turned into the bytes of
 * their parameter lists and queued as one device configuration transaction per list. With deltaToDefault only the
 * values that differ from their defaults are sent. A value the channel does not know gets UNKNOWN_PARAMETER, one
 * that cannot be converted INVALID_PARAMETER_VALUE; nothing to send is answered RESPONSE_ACK.
 */
public class RestoreConfigurationResponseHandler implements Handler<AsyncResult<Message<JsonObject>>>
{
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(RestoreConfigurationResponseHandler.class);

	protected final Vertx vertx;
	protected final ShareableHMIPAccessPoint accessPoint;
	protected final IDevice device;
	protected final int channelIndex;
	protected final String callerId;
	protected final int requestId;
	private final boolean deltaToDefault;

	/**
	 * @param vertx
	 *            the Vert.x instance
	 * @param accessPoint
	 *            the access point of the device
	 * @param device
	 *            the device that gets the configuration
	 * @param channelIndex
	 *            the channel
	 * @param callerId
	 *            the caller of the command
	 * @param requestId
	 *            the request of the command
	 * @param deltaToDefault
	 *            true to send only the values that differ from their defaults
	 */
	public RestoreConfigurationResponseHandler(Vertx vertx, ShareableHMIPAccessPoint accessPoint, IDevice device,
			int channelIndex, String callerId, int requestId, boolean deltaToDefault)
	{
		this.vertx = vertx;
		this.accessPoint = accessPoint;
		this.device = device;
		this.channelIndex = channelIndex;
		this.callerId = callerId;
		this.requestId = requestId;
		this.deltaToDefault = deltaToDefault;
	}

	@Override
	public void handle(AsyncResult<Message<JsonObject>> event)
	{
		if (event.failed())
		{
			logger.debug("AP {}: configuration of {} not loaded: {}", accessPoint.getID(), device.getID(), event.cause());
			notify(new AccessPointNotificationDTO(accessPoint.getID(), callerId, requestId, BackendNotificationType.RESPONSE_NAK).toJson());
			return;
		}
		IChannel channel = device.getChannel(channelIndex);
		ConfigurationDescription description = channel == null ? null : getDescription(channel);
		Map<Integer, Map<Byte, ConfigurationData>> lists = new TreeMap<>();
		Map<Integer, Map<String, Object>> listValues = new TreeMap<>();
		for (Map.Entry<String, Object> entry : event.result().body().getMap().entrySet())
		{
			ConfigurationParameter parameter = description == null ? null : description.getParameter(entry.getKey());
			if (parameter == null)
			{
				notifyParameter(BackendNotificationType.UNKNOWN_PARAMETER, entry.getKey());
				return;
			}
			Object value = entry.getValue();
			if (deltaToDefault && isDefault(parameter, value))
				continue;
			byte[] physical;
			try
			{
				physical = parameter.getTypeConverter().convertLogicalToPhysical(value);
				// the converter gives at least 4 bytes, the list holds the parameter's size
				physical = Arrays.copyOfRange(physical, Math.max(0, physical.length - parameter.getSize()), physical.length);
			}
			catch (ConversionException | RuntimeException e)
			{
				logger.debug("AP {}: {} = {} of {} not convertible: {}", accessPoint.getID(), entry.getKey(), value,
						device.getID(), e.getMessage());
				notifyParameter(BackendNotificationType.INVALID_PARAMETER_VALUE, entry.getKey());
				return;
			}
			Map<Byte, ConfigurationData> list = lists.computeIfAbsent(parameter.getList(), key -> new TreeMap<>());
			for (int i = 0; i < physical.length; i++)
			{
				byte index = (byte) (parameter.getIndex() + i);
				list.put(index, new ConfigurationData(index, physical[i]));
			}
			listValues.computeIfAbsent(parameter.getList(), key -> new HashMap<>()).put(entry.getKey(), value);
		}
		if (lists.isEmpty())
		{
			notify(new AccessPointNotificationDTO(accessPoint.getID(), callerId, requestId, BackendNotificationType.RESPONSE_ACK).toJson());
			return;
		}
		for (Transaction transaction : createTransactions(lists, listValues))
		{
			if (accessPoint.getTransactionManager().addTransaction(transaction))
				vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
		}
	}

	/**
	 * @return the description of the configuration that is sent
	 */
	protected ConfigurationDescription getDescription(IChannel channel)
	{
		return channel.getChannelDescription().getChannelTypeDescription().getConfigurationDescription();
	}

	/**
	 * @param lists
	 *            the bytes to set, by list number and index
	 * @param listValues
	 *            the logical values, by list number and name
	 * @return the transactions that send the configuration
	 */
	protected List<Transaction> createTransactions(Map<Integer, Map<Byte, ConfigurationData>> lists,
			Map<Integer, Map<String, Object>> listValues)
	{
		List<Transaction> transactions = new ArrayList<>();
		for (Map.Entry<Integer, Map<Byte, ConfigurationData>> list : lists.entrySet())
			transactions.add(TransactionTaskFactory.createDeviceConfigurationTransaction(vertx, device, accessPoint,
					(byte) channelIndex, list.getKey(), list.getValue(), listValues.get(list.getKey()), callerId, requestId));
		return transactions;
	}

	private static boolean isDefault(ConfigurationParameter parameter, Object value)
	{
		Object defaultValue = parameter.getDefaultValue();
		if (value instanceof Number && defaultValue instanceof Number)
			return ((Number) value).doubleValue() == ((Number) defaultValue).doubleValue();
		return Objects.equals(value, defaultValue);
	}

	private void notifyParameter(BackendNotificationType type, String parameterName)
	{
		notify(new DeviceChannelParameterNotificationDTO(accessPoint.getID(), device.getID(), channelIndex, callerId,
				requestId, type, parameterName).toJson());
	}

	private void notify(JsonObject notification)
	{
		vertx.eventBus().publish("backend.notification.hmip", notification);
	}
}
