package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Task: compute the device's cyclic timeout interval again after its
 * configuration changed ({@link DirectCyclicTimeoutUpdate}); the new parameters
 * of the maintenance channel (0) count.
 */
public class CyclicTimeoutUpdateCommand extends AbstractObjectModelCommand {

	private final Vertx vertx;
	private final String deviceId;
	private final byte channel;
	private final Map<String, Object> newParameters;

	/**
	 * @param vertx
	 *            the Vert.x instance whose shared maps hold the device
	 * @param deviceId
	 *            the device's id
	 * @param channel
	 *            the configured channel
	 * @param newParameters
	 *            the new configuration of the channel
	 */
	public CyclicTimeoutUpdateCommand(Vertx vertx, String deviceId, byte channel, Map<String, Object> newParameters) {
		this.vertx = vertx;
		this.deviceId = deviceId;
		this.channel = channel;
		this.newParameters = newParameters;
	}

	@Override
	public boolean executeCommand() {
		DirectCyclicTimeoutUpdate update = new DirectCyclicTimeoutUpdate(vertx, deviceId);
		if (channel == 0 && newParameters != null) {
			update.calculateAndSetCyclicTimeoutIntervalOnStartup(new JsonObject(newParameters));
		} else {
			update.calculateAndSetCyclicTimeoutInterval();
		}
		return true;
	}

	@Override
	public String toString() {
		return "CyclicTimeoutUpdateCommand [" + deviceId + ":" + channel + ", " + newParameters + "]";
	}
}
