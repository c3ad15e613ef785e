package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.IFrameReceivedListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Subsystem 10, network routing: the module's side of the LAN routing between access points.
 */
public class NetworkRoutingSubsystem extends SubSystem {

	/** Subsystem number. */
	public static final byte TYPE = (byte) 0x0A;

	/** Get the routing key for a key base. Payload: key base (3). ACK data: the routing key (16). */
	public static final byte GET_ROUTING_KEY = (byte) 0x01;

	/** Send an HmIP frame that came from a LAN router. Payload: the frame. */
	public static final byte SEND_ROUTING_PROTOCOL_FRAME = (byte) 0x02;

	/** Hand out frames to a multicast address for routing. Payload: the address (3). */
	public static final byte ADD_MULTICAST_FILTER = (byte) 0x03;

	/** Switch routing on or off. Payload: 1 or 0. */
	public static final byte ENABLE_ROUTING = (byte) 0x04;

	/**
	 * Get the connection data for a LAN router. Payload: nonce, MIC and WebSocket key, each as length (1) and bytes,
	 * then the router's SGTIN (12). ACK data: the data for the router.
	 */
	public static final byte GET_CONNECTION_DATA = (byte) 0x05;

	/**
	 * Event: the module hands an HmIP frame to the LAN routing (routing is on and the frame goes to a device behind a
	 * LAN router). Payload: the frame.
	 */
	public static final byte ROUTING_FRAME = (byte) 0x81;

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(NetworkRoutingSubsystem.class);

	private final Set<IFrameReceivedListener> routingFrameListeners = new CopyOnWriteArraySet<IFrameReceivedListener>();

	/**
	 * Creates the subsystem.
	 */
	public NetworkRoutingSubsystem() {
		super(TYPE, "network routing subsystem");
	}

	@Override
	protected void handleEvent(byte command, ByteBuffer message, CommunicationData commData) {
		if (command != ROUTING_FRAME) {
			super.handleEvent(command, message, commData);
			return;
		}
		byte[] frame = remaining(message);
		long timestamp = System.currentTimeMillis();
		for (IFrameReceivedListener listener : routingFrameListeners) {
			try {
				listener.frameReceived(commData.getAccessPointId(), frame, timestamp, 0);
			} catch (RuntimeException e) {
				logger.error("Routing frame listener failed", e);
			}
		}
	}

	/**
	 * @param listener
	 *            gets the frames the module hands to the LAN routing (rssi 0)
	 */
	public void addRoutingFrameListener(IFrameReceivedListener listener) {
		routingFrameListeners.add(listener);
	}

	/**
	 * @param listener
	 *            no longer gets routing frames
	 */
	public void removeRoutingFrameListener(IFrameReceivedListener listener) {
		routingFrameListeners.remove(listener);
	}

	@Override
	protected boolean parseResponseData(byte commandCode, ByteBuffer message, HMIPTRXCommAdapterResponse response,
			CommunicationData commData) {
		if (commandCode == GET_ROUTING_KEY) {
			if (message.remaining() != 16) {
				return false;
			}
			response.setResponsedata(remaining(message));
		} else if (commandCode == GET_CONNECTION_DATA) {
			byte[] data = remaining(message);
			response.setResponsedata(data);
			return data.length > 0;
		}
		return true;
	}
}
