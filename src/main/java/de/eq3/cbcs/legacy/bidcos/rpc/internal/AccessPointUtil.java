package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

/**
 * Finds access points in the shared access point map.
 */
public class AccessPointUtil {

	private AccessPointUtil() {
	}

	/**
	 * @param vertx
	 *            the Vert.x instance that holds the shared access point map
	 * @return the first access point that is a primary (master) access point:
	 *         it has no master and its LAN router state is PRIMARY or not set
	 * @throws AccessPointNotFoundException
	 *             if there is none
	 */
	public static IAccessPoint getFirstMasterAccessPoint(Vertx vertx) throws AccessPointNotFoundException {
		LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData()
				.getLocalMap("devicemanagement.hmip.accesspoints");
		for (ShareableHMIPAccessPoint accessPoint : accessPoints.values()) {
			LanRouterState state = accessPoint.getLanRouterState();
			if (!accessPoint.hasMaster() && (state == null || state == LanRouterState.PRIMARY)) {
				return accessPoint;
			}
		}
		throw new AccessPointNotFoundException("No master access point");
	}
}
