package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.FrameDataReader;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * An entry of a {@link RoutingTableResponseFrame}: a route of the router's routing table, encoded as a
 * {@link RouteResponse} (11 bytes).
 */
public class RoutingTableResponse extends RouteResponse {

	/**
	 * @param reader
	 *            the reader, at the entry
	 * @return the entry read
	 * @throws InvalidParameterLengthException
	 *             if there are fewer than 11 bytes
	 * @throws InvalidEnumValueException
	 *             if an address type is unknown
	 */
	public static RoutingTableResponse read(FrameDataReader reader)
			throws InvalidParameterLengthException, InvalidEnumValueException {
		RoutingTableResponse response = new RoutingTableResponse();
		response.readFields(reader);
		return response;
	}
}
