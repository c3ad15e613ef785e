package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * The header of a route management frame: the MAC header with content type
 * HM_IP_ROUTE_MANAGEMENT, and the command type, which is written as the frame
 * type byte.
 */
public class RouteManagementHeader extends MacHeader {

	private RouteManagementCommandType frameType;

	/**
	 * Takes over a parsed MAC header; the command type is read by
	 * {@link #parseAdditionalHeaderBytes(byte[], int)}.
	 *
	 * @param header
	 *            the MAC header of a route management frame
	 */
	public RouteManagementHeader(MacHeader header) {
		super(header);
		this.frameType = header instanceof RouteManagementHeader ? ((RouteManagementHeader) header).frameType : null;
	}

	/**
	 * @param source
	 *            the radio address of the sender (3 bytes)
	 * @param destination
	 *            the radio address of the receiver (3 bytes), maybe a multicast
	 *            address
	 * @param frameType
	 *            the kind of route management frame
	 */
	public RouteManagementHeader(byte[] source, byte[] destination, RouteManagementCommandType frameType) {
		super(source, destination, FrameContentType.HM_IP_ROUTE_MANAGEMENT);
		this.frameType = frameType;
	}

	/**
	 * @return the kind of route management frame
	 */
	public RouteManagementCommandType getFrameType() {
		return frameType;
	}

	/**
	 * Reads the command type (the frame type byte).
	 *
	 * @param payload
	 *            the bytes behind the MAC header
	 * @param offset
	 *            the index of the frame type byte
	 * @return the index behind it
	 * @throws InvalidParameterLengthException
	 *             if there is no byte at the offset
	 * @throws InvalidEnumValueException
	 *             if the command type is unknown
	 */
	public int parseAdditionalHeaderBytes(byte[] payload, int offset)
			throws InvalidParameterLengthException, InvalidEnumValueException {
		if (payload == null || payload.length <= offset) {
			throw new InvalidParameterLengthException("The route management frame type is missing");
		}
		frameType = RouteManagementCommandType.getByValue(payload[offset]);
		return offset + 1;
	}

	/**
	 * @param capacity
	 *            the capacity of the buffer
	 * @return a new buffer with the MAC header and the frame type byte,
	 *         positioned behind them
	 */
	public ByteBuffer getRawHeaderData(int capacity) {
		return ByteBuffer.allocate(capacity).put(toBytes()).put(frameType.getValue());
	}

	@Override
	public String toString() {
		return "RouteManagementHeader [source=" + hex(getSource()) + ", destination=" + hex(getDestination())
				+ routingString() + ", " + frameType + "]";
	}
}
