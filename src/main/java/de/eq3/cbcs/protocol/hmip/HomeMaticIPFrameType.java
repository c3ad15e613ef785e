package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;

/**
 * The kind of a HmIP frame. The prefix names the layer: HMIP_APP_ application,
 * HMIP_NM_ network management, HMIP_RM_ route management. Each kind has a code,
 * the frame type byte that follows the header on the radio (for route
 * management frames the RouteManagementCommandType value); see
 * {@link HomeMaticIPFrameFactory}. LEVEL, UNCONDITIONAL_SWITCH and
 * CONDITIONAL_SWITCH commands have a code but no frame class (none is built or
 * parsed).
 */
public enum HomeMaticIPFrameType {
	HMIP_APP_DIRECT_EXECUTION_COMMAND(FrameContentType.HM_IP_APPLICATION, 0x01),
	HMIP_APP_LEVEL_COMMAND(FrameContentType.HM_IP_APPLICATION, 0x02),
	HMIP_APP_UNCONDITIONAL_SWITCH_COMMAND(FrameContentType.HM_IP_APPLICATION, 0x03),
	HMIP_APP_CONDITIONAL_SWITCH_COMMAND(FrameContentType.HM_IP_APPLICATION, 0x04),
	HMIP_APP_CONFIGURATION_START_PARAMETER_SETTING(FrameContentType.HM_IP_APPLICATION, 0x10),
	HMIP_APP_CONFIGURATION_CREATE_LINK(FrameContentType.HM_IP_APPLICATION, 0x15),
	HMIP_APP_CONFIGURATION_REMOVE_LINK(FrameContentType.HM_IP_APPLICATION, 0x16),
	HMIP_APP_STATUS_REQUEST(FrameContentType.HM_IP_APPLICATION, 0x05),
	HMIP_APP_STATUS(FrameContentType.HM_IP_APPLICATION, 0x06),
	HMIP_APP_ANSWER(FrameContentType.HM_IP_APPLICATION, 0x07),
	HMIP_NM_DEVICE_INCLUSION_ACCEPT(FrameContentType.HM_IP_NETWORK_MANAGEMENT, 0x02),
	HMIP_RM_ROUTE_RESPONSE(FrameContentType.HM_IP_ROUTE_MANAGEMENT, 0x02),
	HMIP_RM_ROUTING_TABLE_RESPONSE(FrameContentType.HM_IP_ROUTE_MANAGEMENT, 0x04),
	HMIP_APP_SERVICE(FrameContentType.HM_IP_APPLICATION, 0x08),
	HMIP_APP_OTAU(FrameContentType.HM_IP_APPLICATION, 0x09),
	HMIP_APP_CONFIGURATION_SET_PARAMETER_BY_INDEX(FrameContentType.HM_IP_APPLICATION, 0x11),
	HMIP_APP_CONFIGURATION_COMMIT_PARAMETER_SETTING(FrameContentType.HM_IP_APPLICATION, 0x12),
	HMIP_APP_CONFIGURATION_DATA_REQUEST(FrameContentType.HM_IP_APPLICATION, 0x13),
	HMIP_APP_CONFIGURATION_DATA(FrameContentType.HM_IP_APPLICATION, 0x14),
	HMIP_APP_CONFIGURATION_REQUEST_LINK_PARTNER_LIST(FrameContentType.HM_IP_APPLICATION, 0x17),
	HMIP_NM_DEVICE_INCLUSION_REQUEST(FrameContentType.HM_IP_NETWORK_MANAGEMENT, 0x01),
	HMIP_NM_DEVICE_EXCLUSION_REQUEST(FrameContentType.HM_IP_NETWORK_MANAGEMENT, 0x03),
	HMIP_NM_DEVICE_EXCLUSION_CONCLUDE(FrameContentType.HM_IP_NETWORK_MANAGEMENT, 0x04),
	HMIP_RM_ROUTING_TABLE_REQUEST(FrameContentType.HM_IP_ROUTE_MANAGEMENT, 0x03);

	private final FrameContentType frameContentType;
	private final byte code;

	HomeMaticIPFrameType(FrameContentType frameContentType, int code) {
		this.frameContentType = frameContentType;
		this.code = (byte) code;
	}

	/**
	 * @return the content type of frames of this kind
	 */
	public FrameContentType getFrameContentType() {
		return frameContentType;
	}

	/**
	 * @return the frame type byte that follows the header
	 */
	public byte getCode() {
		return code;
	}

	/**
	 * @param frameContentType
	 *            the content type from the MAC header
	 * @param code
	 *            the frame type byte
	 * @return the kind of frame
	 * @throws InvalidEnumValueException
	 *             if no kind has the code for the content type
	 */
	public static HomeMaticIPFrameType getByCode(FrameContentType frameContentType, byte code)
			throws InvalidEnumValueException {
		for (HomeMaticIPFrameType type : values()) {
			if (type.frameContentType == frameContentType && type.code == code) {
				return type;
			}
		}
		throw new InvalidEnumValueException(HomeMaticIPFrameType.class, code);
	}
}
