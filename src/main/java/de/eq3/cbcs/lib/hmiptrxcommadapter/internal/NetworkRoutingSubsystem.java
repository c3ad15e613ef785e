package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;

import java.nio.ByteBuffer;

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
	 * Creates the subsystem.
	 */
	public NetworkRoutingSubsystem() {
		super(TYPE, "network routing subsystem");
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
