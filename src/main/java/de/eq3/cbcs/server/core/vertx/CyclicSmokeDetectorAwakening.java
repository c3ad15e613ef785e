package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.SmokeDetectorEvent;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Wakes up old smoke detectors with a pending firmware update
 * (CoreVerticleIdentifier.VERTICLE_CYCLIC_SMOKE_DETECTOR_AWAKENING). Smoke detectors below firmware 2.0.0 do not
 * wake up by themselves for an update; every "SmokeDetector.Awakening.Interval" ms (default 60000) each of them
 * whose update state is DO_UPDATE_PENDING gets a direct execution on channel 1 with SMOKE_DETECTOR_EVENT =
 * NO_OPERATION_REPEATED, queued on its access point.
 */
public class CyclicSmokeDetectorAwakening extends AbstractVerticle {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(CyclicSmokeDetectorAwakening.class);

	/** The first firmware version (2.0.0) with which a smoke detector wakes up by itself. */
	private static final int FIRST_SELF_WAKING_FIRMWARE_VERSION = 2 << 16;

	private long timerId = -1;

	/**
	 * @param device
	 *            a device
	 * @return true if the device is a smoke detector (device description type "SD") with a firmware below 2.0.0,
	 *         which cannot wake up by itself for a firmware update
	 */
	public static boolean isOldSmokeDetector(IDevice device) {
		return device.getDeviceType() != null && device.getDeviceType().getDeviceDescription() != null
				&& "SD".equals(device.getDeviceType().getDeviceDescription().getType())
				&& device.getFirmwareVersion() < FIRST_SELF_WAKING_FIRMWARE_VERSION;
	}

	@Override
	public void start() throws Exception {
		super.start();
		long interval = Math.max(1, ServiceProperties.getInt("SmokeDetector.Awakening.Interval", 60000));
		timerId = vertx.setPeriodic(interval, id -> wakeUpSmokeDetectors());
	}

	@Override
	public void stop() throws Exception {
		vertx.cancelTimer(timerId);
		super.stop();
	}

	private void wakeUpSmokeDetectors() {
		LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData()
				.getLocalMap("devicemanagement.hmip.accesspoints");
		LocalMap<String, ShareableHMIPDevice> devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		for (ShareableHMIPDevice device : devices.values()) {
			if (!isOldSmokeDetector(device) || device.getUpdateState() != HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING
					|| device.getAccessPoint() == null) {
				continue;
			}
			ShareableHMIPAccessPoint accessPoint = accessPoints.get(device.getAccessPoint().getID());
			if (accessPoint == null) {
				continue;
			}
			try {
				Map<String, Object> parameters = new HashMap<>();
				parameters.put("SMOKE_DETECTOR_EVENT", SmokeDetectorEvent.NO_OPERATION_REPEATED.name());
				Transaction transaction = TransactionTaskFactory.createDirectExecutionTransaction(device, accessPoint,
						(byte) 1, parameters, "WakeUpSD", -1, null);
				if (accessPoint.getTransactionManager().addTransaction(transaction)) {
					vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
				}
			} catch (Exception e) {
				logger.warn("AP {}: Device {} Could not create smoke detector event frame: {}", accessPoint.getID(),
						device.getID(), e.getMessage());
			}
		}
	}
}
