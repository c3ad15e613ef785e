package de.eq3.cbcs.lib.remotecommadapter.vertx;

import de.eq3.cbcs.lib.remotecommadapter.adapter.HMIPTRXRemoteInitialResponseListener;
import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteInitialCommAdapter;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.shareddata.LocalMap;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Starts the initialisation of each remote access point that has confirmed its connection
 * (VERTICLE_REMOTE_COMM_ADAPTER_INTIALIZATION): the AccessPointMessageDispatcher puts a new initial adapter into
 * "access.points.connected.sgtin.initial.com.adapter"; every 100 ms the adapters that are new there get their
 * {@link HMIPTRXRemoteInitialResponseListener}, which runs the coprocessor initialisation and takes the adapter out
 * of the map when it ends.
 */
public class RemoteCommAdapterInitialization extends AbstractVerticle {

	private final Set<HomeMaticIPTRXRemoteInitialCommAdapter> started = Collections
			.newSetFromMap(new IdentityHashMap<>());

	@Override
	public void start() {
		LocalMap<String, HomeMaticIPTRXRemoteInitialCommAdapter> initialAdapters = vertx.sharedData()
				.getLocalMap("access.points.connected.sgtin.initial.com.adapter");
		LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData()
				.getLocalMap("devicemanagement.hmip.accesspoints");
		vertx.setPeriodic(100, timer -> {
			started.retainAll(initialAdapters.values());
			for (String sgtin : initialAdapters.keySet()) {
				HomeMaticIPTRXRemoteInitialCommAdapter adapter = initialAdapters.get(sgtin);
				if (adapter != null && accessPoints.get(sgtin) != null && started.add(adapter)) {
					new HMIPTRXRemoteInitialResponseListener(accessPoints.get(sgtin), vertx, adapter, null)
							.startInitialization();
				}
			}
		});
	}
}
