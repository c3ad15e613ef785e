package de.eq3.cbcs.lib.remotecommadapter.adapter;

import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.commdevice.ICommDeviceFrameListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

/**
 * The radio coprocessor of a remote access point (HAP), reached over the event bus instead of a serial line: the
 * frame contents go out on "access.point.outgoing" ({AccessPointId, FrameData}, which the AccessPointMessageDispatcher
 * encrypts into a protocol frame) and come in from "access.point.incoming" (the decrypted protocol frames of that
 * access point). One instance serves the initialisation of a connection (HMIPTRXRemoteInitialResponseListener),
 * another one the access point's transactions afterwards (RemoteCommAdapterFinalization).
 */
public class HomeMaticIPTRXRemoteInitialCommAdapter extends HomeMaticIPTRXCommAdapter implements Shareable {

	/**
	 * @param vertx
	 *            the server's Vert.x
	 * @param sgtin
	 *            the access point
	 */
	public HomeMaticIPTRXRemoteInitialCommAdapter(Vertx vertx, String sgtin) {
		super(new EventBusCommDevice(vertx, sgtin));
		setAccessPointId(sgtin);
	}

	/**
	 * Ends the link: the incoming frames are no longer taken.
	 */
	public void unregister() {
		close();
	}

	/** The link to the coprocessor of one access point over the event bus. */
	private static class EventBusCommDevice implements ICommDevice {

		private final Vertx vertx;
		private final String sgtin;
		private MessageConsumer<JsonObject> consumer;

		EventBusCommDevice(Vertx vertx, String sgtin) {
			this.vertx = vertx;
			this.sgtin = sgtin;
		}

		@Override
		public void setFrameListener(ICommDeviceFrameListener listener) {
			consumer = vertx.eventBus().consumer("access.point.incoming", message -> {
				if (sgtin.equals(message.body().getString("AccessPointId"))) {
					listener.frameReceived(message.body().getBinary("FrameData"));
				}
			});
		}

		@Override
		public void sendFrame(byte[] content) {
			vertx.eventBus().send("access.point.outgoing",
					new JsonObject().put("AccessPointId", sgtin).put("FrameData", content));
		}

		@Override
		public void close() {
			if (consumer != null) {
				consumer.unregister();
			}
		}
	}
}
