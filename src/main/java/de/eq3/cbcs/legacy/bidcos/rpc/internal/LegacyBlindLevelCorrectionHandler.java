/*
 * Handles blind-level correction commands that arrive as JSON on an event-bus queue, using the
 * device map shared in Vert.x local data. For each command it looks up the device and walks back
 * from the addressed channel to the nearest blind transmitter channel. It fills in any missing
 * LEVEL and LEVEL_2 from that channel's current values, or with 0.0. It then asks the persistence
 * address for that channel's device configuration, and BlindLevelCorrectionResponseHandler carries
 * the values on from there. start must have run before handle, since it sets both the consumer and
 * the map.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.StateParameterStatus;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Map;

public class LegacyBlindLevelCorrectionHandler extends AbstractVerticle implements Handler<Message<JsonObject>> {

	/**
	 * Event-bus address this verticle listens on; senders must use the same string.
	 */
	public final static String QUEUE_LEGACY_BLIND_LEVEL_CORRECTION = "QUEUE_LEGACY_BLIND_LEVEL_CORRECTION";
	MessageConsumer<JsonObject> blindLevelCorrectionConsumer;
	private LocalMap<String, ShareableHMIPDevice> deviceMap;

	@Override
	public void start() throws Exception {
		super.start();
		// activate event bus command queue
		blindLevelCorrectionConsumer = vertx.eventBus().consumer(QUEUE_LEGACY_BLIND_LEVEL_CORRECTION, this);
		deviceMap = vertx.sharedData().<String, ShareableHMIPDevice>getLocalMap("devicemanagement.hmip.devices");
	}

	@Override
	public void stop() throws Exception {
		// Unregistering first stops new commands from reaching handle while the verticle shuts
		// down.
		blindLevelCorrectionConsumer.unregister();
		super.stop();
	}

	@Override
	public void handle(Message<JsonObject> event) {
		DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO();
		commandDTO.init(event.body());
		int channelIndex = commandDTO.getChannelIndex();
		// The device must be in the shared map; handle has no null check for an unknown device ID.
		IDevice device = deviceMap.get(commandDTO.getDeviceId());
		Map<String, Object> values = commandDTO.getValues();
		// The search starts one below the addressed channel. For example, channelIndex 4 starts at
		// 3, then checks 2 and 1. The search stops at 0 without testing channel 0's type, so
		// channel 0 is used when no blind transmitter is found above it.
		int realChannelIndex = channelIndex - 1;
		IChannel realChannel = device.getChannel(realChannelIndex);
		while (realChannelIndex > 0
				&& realChannel.getChannelDescription().getChannelTypeDescription().getChannelType() != ChannelType.BLIND_TRANSMITTER) {
			realChannelIndex--;
			realChannel = device.getChannel(realChannelIndex);
		}
		// A LEVEL_2 already in the command wins. Otherwise the channel's value is copied only when
		// both it and LEVEL_2_STATUS exist and the status text equals NORMAL. In every other case
		// it is set to 0.0.
		if (!values.containsKey("LEVEL_2") && realChannel.getParameterValue("LEVEL_2") != null
				&& realChannel.getParameterValue("LEVEL_2_STATUS") != null
				&& StateParameterStatus.NORMAL.name().equals(realChannel.getParameterValue("LEVEL_2_STATUS").getValue())) {
			values.put("LEVEL_2", realChannel.getParameterValue("LEVEL_2").getValue());
		} else if (!values.containsKey("LEVEL_2")) {
			values.put("LEVEL_2", Double.valueOf(0));
		}
		if (!values.containsKey("LEVEL") && realChannel.getParameterValue("LEVEL") != null
				&& realChannel.getParameterValue("LEVEL_STATUS") != null
				&& StateParameterStatus.NORMAL.name().equals(realChannel.getParameterValue("LEVEL_STATUS").getValue())) {
			values.put("LEVEL", realChannel.getParameterValue("LEVEL").getValue());
		} else if (!values.containsKey("LEVEL")) {
			values.put("LEVEL", Double.valueOf(0));
		}

		// The persistence request targets the resolved transmitter channel, while the response
		// handler below still gets the original channelIndex.
		PersistenceDeviceChannelCommandDTO persistentCommandDTO = new PersistenceDeviceChannelCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, device.getID(),
				realChannelIndex);
		vertx.eventBus().send("persistence.hmip", persistentCommandDTO.toJson(),
				new BlindLevelCorrectionResponseHandler(vertx, commandDTO.getAccessPointId(), device, channelIndex,
						commandDTO.getRequestId(), values, commandDTO.getDeviantAddress()));
	}

}
