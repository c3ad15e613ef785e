package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * The kind of a route management frame; its value is the frame type byte after
 * the MAC header.
 */
public enum RouteManagementCommandType {
	ROUTE_REQUEST((byte) 0x01),
	ROUTE_RESPONSE((byte) 0x02),
	ROUTING_TABLE_REQUEST((byte) 0x03),
	ROUTING_TABLE_RESPONSE((byte) 0x04);

	private final byte value;

	RouteManagementCommandType(byte value) {
		this.value = value;
	}

	/**
	 * @return the frame type byte
	 */
	public byte getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the frame type byte
	 * @return the command type
	 * @throws InvalidEnumValueException
	 *             if no command type has the value
	 */
	public static RouteManagementCommandType getByValue(byte value) throws InvalidEnumValueException {
		for (RouteManagementCommandType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		throw new InvalidEnumValueException(RouteManagementCommandType.class, value);
	}
}
