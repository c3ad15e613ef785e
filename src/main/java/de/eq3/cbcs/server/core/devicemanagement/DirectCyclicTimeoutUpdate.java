package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Collections;
import java.util.Map;

/**
 * Computes at once, and sets, the cyclic timeout interval of a device: the time
 * after its last cyclic info telegram after which the cyclic listener watchdog
 * ({@link CyclicListenerPeriodicTimerHandler}) reports it unreachable.
 * <p>
 * Only cyclic listeners send cyclic info telegrams, so only they are watched; the
 * interval is {@code CyclicTimeout.Interval} seconds (default 3600). A device whose
 * configuration makes it listen permanently (PERMANENT_FULL_RX on, or BURST_RX off
 * for the burst modes, read like the persistence reads them) is not watched
 * (interval 0).
 */
public class DirectCyclicTimeoutUpdate {

	private static final IEQ3Logger log = EQ3LoggerFactory.getLogger(DirectCyclicTimeoutUpdate.class);
	private static final int DEFAULT_INTERVAL_SECONDS = 3600;

	private final Vertx vertx;
	private final String deviceId;

	/**
	 * @param vertx
	 *            the Vert.x instance whose shared maps hold the device
	 * @param deviceId
	 *            the id of the device
	 */
	public DirectCyclicTimeoutUpdate(Vertx vertx, String deviceId) {
		this.vertx = vertx;
		this.deviceId = deviceId;
	}

	/**
	 * Computes the interval from the device's listener mode and sets it.
	 */
	public void calculateAndSetCyclicTimeoutInterval() {
		calculateAndSet(Collections.<String, Object> emptyMap());
	}

	/**
	 * Computes the interval from the device's listener mode and its stored
	 * configuration, and sets it. Used when the devices are loaded at start.
	 *
	 * @param deviceConfiguration
	 *            the stored configuration of the maintenance channel (0); may be
	 *            null
	 */
	public void calculateAndSetCyclicTimeoutIntervalOnStartup(JsonObject deviceConfiguration) {
		Map<String, Object> configuration = Collections.emptyMap();
		if (deviceConfiguration != null) {
			configuration = deviceConfiguration.getMap();
		}
		calculateAndSet(configuration);
	}

	private void calculateAndSet(Map<String, Object> configuration) {
		IDevice device = findDevice();
		if (device == null) {
			log.debug("Cyclic timeout: device {} not found", deviceId);
			return;
		}
		long interval = 0;
		if (isCyclicListener(device.getListenerMode(), configuration)) {
			interval = ServiceProperties.getInt("CyclicTimeout.Interval", DEFAULT_INTERVAL_SECONDS) * 1000L;
		}
		device.setCyclicTimeoutInterval(interval);
		if (log.isDebugEnabled()) {
			log.debug("Cyclic timeout of device {} set to {} ms", deviceId, interval);
		}
	}

	private static boolean isCyclicListener(ListenerMode listenerMode, Map<String, Object> configuration) {
		if (listenerMode == null) {
			return false;
		}
		switch (listenerMode) {
		case CYCLIC_LISTENER:
			return !Boolean.TRUE.equals(configuration.get("PERMANENT_FULL_RX"));
		case CYCLIC_AND_TRIPLE_BURST_LISTENER:
		case CYCLIC_AND_SINGLE_BURST_LISTENER:
			return !Boolean.FALSE.equals(configuration.get("BURST_RX"));
		default:
			return false;
		}
	}

	/**
	 * The device is looked up in the shared device map, or else in the device
	 * maps of the access points (a device being loaded is added to its access
	 * point before it is put into the shared device map).
	 */
	private IDevice findDevice() {
		LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData()
				.getLocalMap("devicemanagement.hmip.devices");
		IDevice device = deviceMap.get(deviceId);
		if (device != null) {
			return device;
		}
		LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData()
				.getLocalMap("devicemanagement.hmip.accesspoints");
		for (ShareableHMIPAccessPoint accessPoint : accessPointMap.values()) {
			for (HMIPDevice apDevice : accessPoint.getDeviceMap().values()) {
				if (deviceId.equals(apDevice.getID())) {
					return apDevice;
				}
			}
		}
		return null;
	}
}
