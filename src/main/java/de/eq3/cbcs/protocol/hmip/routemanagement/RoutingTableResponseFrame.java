package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.FrameDataReader;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A part of a router's routing table, the answer to a ROUTING_TABLE_REQUEST. Payload: [bits 0-6 frame counter, bit 7
 * last frame] then the {@link RoutingTableResponse} entries, 11 bytes each.
 */
public class RoutingTableResponseFrame implements IHomeMaticIPFrame {

	private final RouteManagementHeader header;
	private final List<RoutingTableResponse> routeResponses = new ArrayList<RoutingTableResponse>();
	private int frameCounter;
	private boolean lastFrame;

	/**
	 * @param header
	 *            the header (command type ROUTING_TABLE_RESPONSE)
	 */
	public RoutingTableResponseFrame(RouteManagementHeader header) {
		this.header = header;
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_RESPONSE;
	}

	@Override
	public RouteManagementHeader getHeader() {
		return header;
	}

	/**
	 * @return the entries (mutable)
	 */
	public List<RoutingTableResponse> getRouteResponses() {
		return routeResponses;
	}

	/**
	 * @return the number of this part of the table (0 to 127)
	 */
	public int getFrameCounter() {
		return frameCounter;
	}

	/**
	 * @param frameCounter
	 *            the number of this part of the table (0 to 127)
	 */
	public void setFrameCounter(int frameCounter) {
		this.frameCounter = frameCounter;
	}

	/**
	 * @return true if this is the last part of the table
	 */
	public boolean isLastFrame() {
		return lastFrame;
	}

	/**
	 * @param lastFrame
	 *            true if this is the last part of the table
	 */
	public void setLastFrame(boolean lastFrame) {
		this.lastFrame = lastFrame;
	}

	@Override
	public byte[] getPayload() {
		ByteBuffer buffer = ByteBuffer.allocate(1 + routeResponses.size() * RouteResponse.PAYLOAD_LENGTH);
		generatePayload(buffer);
		return buffer.array();
	}

	/**
	 * @param buffer
	 *            gets the encoded payload appended
	 */
	public void generatePayload(ByteBuffer buffer) {
		buffer.put((byte) ((frameCounter & 0x7F) | (lastFrame ? 0x80 : 0)));
		for (RoutingTableResponse response : routeResponses) {
			buffer.put(response.toBytes());
		}
	}

	/**
	 * @return a new buffer with the encoded frame, positioned behind it
	 */
	public ByteBuffer getRawFrameData() {
		ByteBuffer buffer = header.getRawHeaderData(MacHeader.FRAME_BUFFER_SIZE);
		generatePayload(buffer);
		return buffer;
	}

	/**
	 * Replaces counter, last frame flag and entries by those of an encoded payload.
	 *
	 * @param payload
	 *            the payload
	 * @throws InvalidParameterLengthException
	 *             if the payload is empty or not a whole number of entries
	 * @throws InvalidEnumValueException
	 *             if an address type is unknown
	 */
	public void setPayload(byte[] payload) throws InvalidParameterLengthException, InvalidEnumValueException {
		FrameDataReader reader = new FrameDataReader(payload);
		byte counter = reader.readByte();
		List<RoutingTableResponse> responses = new ArrayList<RoutingTableResponse>();
		while (reader.remaining() > 0) {
			responses.add(RoutingTableResponse.read(reader));
		}
		frameCounter = counter & 0x7F;
		lastFrame = (counter & 0x80) != 0;
		routeResponses.clear();
		routeResponses.addAll(responses);
	}

	@Override
	public String toString() {
		return "RoutingTableResponseFrame [" + header + ", frame " + frameCounter + (lastFrame ? " (last)" : "") + ", "
				+ routeResponses + "]";
	}
}
