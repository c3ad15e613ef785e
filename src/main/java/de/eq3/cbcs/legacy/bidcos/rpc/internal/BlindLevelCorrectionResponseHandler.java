package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Finishes a legacy LEVEL/LEVEL_2 write on a blind's virtual receiver channel once the configuration of the
 * blind channel has been loaded by the persistence: a blind in CHANNEL_OPERATION_MODE SHUTTER (no slats) does
 * not get LEVEL_2. Then the values are sent on "backend.command.hmip" (DEVICE_VALUE_SET, or
 * DEVICE_VALUE_SET_DEVIANT_ADDRESS with a deviant address); unchanged if the configuration could not be loaded.
 */
public class BlindLevelCorrectionResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {
	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(BlindLevelCorrectionResponseHandler.class);

	/** The value SHUTTER of CHANNEL_OPERATION_MODE, by name and ordinal. */
	private static final String SHUTTER = "SHUTTER";
	private static final int SHUTTER_ORDINAL = 0;

	private final Vertx vertx;
	private final String accessPointId;
	private final IDevice device;
	private final int channelIndex;
	private final int requestId;
	private final Map<String, Object> values;
	private final String deviantAddress;

	/**
	 * @param vertx
	 *            the Vert.x instance
	 * @param accessPointId
	 *            the access point of the device
	 * @param device
	 *            the blind
	 * @param channelIndex
	 *            the virtual receiver channel the values are set on
	 * @param requestId
	 *            the request of the legacy write
	 * @param values
	 *            the values, with LEVEL and LEVEL_2
	 * @param deviantAddress
	 *            the address to send to instead of the device's, or null
	 */
	public BlindLevelCorrectionResponseHandler(Vertx vertx, String accessPointId, IDevice device, int channelIndex,
			int requestId, Map<String, Object> values, String deviantAddress) {
		this.vertx = vertx;
		this.accessPointId = accessPointId;
		this.device = device;
		this.channelIndex = channelIndex;
		this.requestId = requestId;
		this.values = values;
		this.deviantAddress = deviantAddress;
	}

	@Override
	public void handle(AsyncResult<Message<JsonObject>> event) {
		if (event.failed()) {
			logger.warn("Legacy: no configuration of the blind {}, values of channel {} sent unchanged: {}",
					device.getID(), channelIndex, event.cause() == null ? null : event.cause().getMessage());
		} else if (event.result().body() != null
				&& isShutter(event.result().body().getValue("CHANNEL_OPERATION_MODE"))) {
			values.remove("LEVEL_2");
		}
		JsonObject command = deviantAddress == null
				? new DeviceChannelValuesCommandDTO(accessPointId, device.getID(), channelIndex, "legacy", requestId,
						BackendCommandType.DEVICE_VALUE_SET, values).toJson()
				: new DeviceChannelValuesDeviantAddressCommandDTO(accessPointId, device.getID(), channelIndex, "legacy",
						requestId, BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, values, deviantAddress).toJson();
		vertx.eventBus().send("backend.command.hmip", command);
	}

	private static boolean isShutter(Object mode) {
		return SHUTTER.equals(mode) || (mode instanceof Number && ((Number) mode).intValue() == SHUTTER_ORDINAL);
	}
}
