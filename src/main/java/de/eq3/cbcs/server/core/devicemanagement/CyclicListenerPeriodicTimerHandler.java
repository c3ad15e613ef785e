package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cyclic listener watchdog of one access point, run by a periodic timer. On
 * each tick it reports every watched device (cyclic timeout interval &gt; 0) whose
 * last cyclic info telegram is older than its interval as unreachable: an UNREACH
 * notification on "backend.notification.hmip", once until the device is heard
 * again. A device not heard since the start counts from the first tick.
 */
public class CyclicListenerPeriodicTimerHandler implements Handler<Long> {

	private static final IEQ3Logger log = EQ3LoggerFactory.getLogger(CyclicListenerPeriodicTimerHandler.class);

	private final Vertx vertx;
	private final ShareableHMIPAccessPoint accessPoint;
	private final Set<String> overdueDeviceIds = ConcurrentHashMap.newKeySet();
	private long watchStartTimestamp = 0;

	/**
	 * @param vertx
	 *            the Vert.x instance to publish on
	 * @param accessPoint
	 *            the access point whose devices are watched
	 */
	public CyclicListenerPeriodicTimerHandler(Vertx vertx, ShareableHMIPAccessPoint accessPoint) {
		this.vertx = vertx;
		this.accessPoint = accessPoint;
	}

	@Override
	public void handle(Long timerId) {
		long now = System.currentTimeMillis();
		if (watchStartTimestamp == 0) {
			watchStartTimestamp = now;
		}
		for (HMIPDevice device : accessPoint.getDeviceMap().values()) {
			long interval = device.getCyclicTimeoutInterval();
			if (interval <= 0) {
				overdueDeviceIds.remove(device.getID());
				continue;
			}
			long lastHeard = device.isLastCyclicInfoTelegramTimestampSet()
					? device.getLastCyclicInfoTelegramTimestamp() : watchStartTimestamp;
			if (lastHeard + interval >= now) {
				overdueDeviceIds.remove(device.getID());
			} else if (overdueDeviceIds.add(device.getID())) {
				log.info("AP {}: device {} missed its cyclic info telegram, last heard {} ms ago", accessPoint.getID(),
						device.getID(), now - lastHeard);
				DeviceNotificationDTO notification = new DeviceNotificationDTO(accessPoint.getID(), device.getID(),
						"event", -1, BackendNotificationType.UNREACH);
				vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
			}
		}
	}
}
