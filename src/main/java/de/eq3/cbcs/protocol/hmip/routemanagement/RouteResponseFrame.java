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
 * Tells routers (or a device) how to reach devices. Payload: the
 * {@link RouteResponse} entries, 11 bytes each.
 */
public class RouteResponseFrame implements IHomeMaticIPFrame {

	private final RouteManagementHeader header;
	private final List<RouteResponse> routeResponses = new ArrayList<RouteResponse>();

	/**
	 * @param header
	 *            the header (command type ROUTE_RESPONSE)
	 */
	public RouteResponseFrame(RouteManagementHeader header) {
		this.header = header;
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_RM_ROUTE_RESPONSE;
	}

	@Override
	public RouteManagementHeader getHeader() {
		return header;
	}

	/**
	 * @return the entries (mutable)
	 */
	public List<RouteResponse> getRouteResponses() {
		return routeResponses;
	}

	@Override
	public byte[] getPayload() {
		byte[] payload = new byte[routeResponses.size() * RouteResponse.PAYLOAD_LENGTH];
		for (int i = 0; i < routeResponses.size(); i++) {
			System.arraycopy(routeResponses.get(i).toBytes(), 0, payload, i * RouteResponse.PAYLOAD_LENGTH,
					RouteResponse.PAYLOAD_LENGTH);
		}
		return payload;
	}

	/**
	 * @param buffer
	 *            gets the encoded entries appended
	 */
	public void generatePayload(ByteBuffer buffer) {
		buffer.put(getPayload());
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
	 * Replaces the entries by those of an encoded payload.
	 *
	 * @param payload
	 *            the payload
	 * @throws InvalidParameterLengthException
	 *             if the payload is not a whole number of entries
	 * @throws InvalidEnumValueException
	 *             if an address type is unknown
	 */
	public void setPayload(byte[] payload) throws InvalidParameterLengthException, InvalidEnumValueException {
		FrameDataReader reader = new FrameDataReader(payload);
		List<RouteResponse> responses = new ArrayList<RouteResponse>();
		while (reader.remaining() > 0) {
			responses.add(RouteResponse.read(reader));
		}
		routeResponses.clear();
		routeResponses.addAll(responses);
	}

	@Override
	public String toString() {
		return "RouteResponseFrame [" + header + ", " + routeResponses + "]";
	}
}
