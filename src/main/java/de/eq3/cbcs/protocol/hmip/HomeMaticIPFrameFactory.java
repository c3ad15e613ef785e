package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.protocol.hmip.application.AnswerFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionActionType;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.RequestStatusFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceType;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceExclusionFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.NetworkManagementHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementCommandType;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteResponseFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableRequestFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponseFrame;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Builds the HmIP frames that the server sends, and parses received frames
 * ({@link #parseFrameData(byte[])}). Every frame encodes itself with
 * {@link IHomeMaticIPFrame#toBytes()}.
 * <p>
 * <b>Frame encoding</b> (this project's own; all numbers big-endian, addresses
 * 3 bytes):
 *
 * <pre>
 * MAC header   [control][source 3][destination 3]([IP source 3][IP destination 3])
 *              control: bits 0-3 FrameContentType (1 network management,
 *              2 route management, 3 application), bits 4-5
 *              IPAddressExtensionControl (0 none; 1 first routed, 2 last routed:
 *              the IP addresses follow), bit 6 MacSecurityControl (flag only)
 * application  [MAC header][application sequence number][flags: bit 0 response
 *              requested, bit 1 stay awake][frame type][payload]
 * network mgmt [MAC header][frame type][payload]
 * route mgmt   [MAC header][frame type = RouteManagementCommandType][payload]
 * </pre>
 *
 * Frame types (HomeMaticIPFrameType code) and payloads; lp = link partner
 * address [type: 0 none, 1 HM address][address 3]; time = 2 bytes, bits 14-15
 * base (0.1 s, 1 s, 1 min, 1 h) and bits 0-13 factor:
 *
 * <pre>
 * application
 *  0x01 DIRECT_EXECUTION_COMMAND  [channel][action] + by action:
 *       0x02 EXECUTION_START [level][flags: bit 0 time span, bit 1 on time]([time span])([on time])
 *       0x06 IDENTIFY        [mode][target level][flags: bit 1 on time]([on time])
 *       0x00 LOCK, 0x01 UNLOCK, 0x03 EXECUTION_STOP, 0x04 DEVICE_SPECIFIC:
 *            records [DirectExecutionDataType][data, length by type] up to the end
 *  0x05 STATUS_REQUEST            [channel]
 *  0x06 STATUS                    [flags: bit 0 piggyback ACK][channel][status data]
 *  0x07 ANSWER                    [status: 0x00 ACK, other NACK error code]
 *  0x08 SERVICE                   [ServiceType value (request) or ack value (answer)][data]
 *  0x09 OTAU                      [OTAU data]
 *  0x10 CONFIGURATION_START_PARAMETER_SETTING  [channel][lp][lp channel][list][lp operation mode]
 *  0x11 CONFIGURATION_SET_PARAMETER_BY_INDEX   [channel]([index][value])...
 *  0x12 CONFIGURATION_COMMIT_PARAMETER_SETTING [channel]
 *  0x13 CONFIGURATION_DATA_REQUEST             [channel][lp][lp channel][list][start index]
 *  0x14 CONFIGURATION_DATA (answer)            [channel][list]([index][value])...
 *  0x15 CONFIGURATION_CREATE_LINK              [channel][lp][lp channel][second lp channel][lp operation mode]
 *  0x16 CONFIGURATION_REMOVE_LINK              [channel][lp][lp channel][second lp channel]
 *  0x17 CONFIGURATION_REQUEST_LINK_PARTNER_LIST [channel][start index], answer: the same ([lp][lp channel])...
 * network management
 *  0x01 DEVICE_INCLUSION_REQUEST  [SGTIN 12][nonce 4][OTK 8][MIC 4][device type 2][firmware version 3][operation mode]
 *  0x02 DEVICE_INCLUSION_ACCEPT   [key mode][new address 3][new MAC sequence number 4]
 *                                 ([length][bytes]) x 5: key server nonce, OTK MIC, OTK, encrypted network key, network key MIC
 *  0x03 DEVICE_EXCLUSION_REQUEST, 0x04 DEVICE_EXCLUSION_CONCLUDE: no payload
 * route management
 *  0x02 ROUTE_RESPONSE            ([IP destination lp][next hop lp][flags: bit 0 operation mode valid][operation mode][distance])...
 *  0x03 ROUTING_TABLE_REQUEST     no payload
 *  0x04 ROUTING_TABLE_RESPONSE    [bits 0-6 frame counter, bit 7 last frame](entries as ROUTE_RESPONSE)...
 * </pre>
 *
 * Status data: each state parameter of the channel with a size above 0 at its
 * index with its size, as its type converter gives it (BOOLEAN 1/0; numbers
 * round(value * factor), two's complement if the minimum is negative; times as
 * above). A service answer's data is the service list the same way, with the
 * service parameters' index and size.
 * <p>
 * A device answers an application request with the same application sequence
 * number: a status request or direct execution with a STATUS frame (piggyback
 * ACK set), configuration writes with ANSWER, a data request with
 * CONFIGURATION_DATA, a service request with a SERVICE answer, a link partner
 * list request with the same frame type and its link partners. A device
 * confirms a DEVICE_EXCLUSION_REQUEST with the same frame and answers a
 * ROUTING_TABLE_REQUEST with ROUTING_TABLE_RESPONSE frames.
 */
public class HomeMaticIPFrameFactory {

	private HomeMaticIPFrameFactory() {
	}

	/**
	 * Parses a received (or encoded) frame.
	 *
	 * @param frameData
	 *            the encoded frame
	 * @return the frame, of the class its frame type names
	 * @throws InvalidParameterLengthException
	 *             if the data is too short for the header or the payload
	 * @throws InvalidEnumValueException
	 *             if a type byte is unknown, or the frame type has no frame class
	 */
	public static IHomeMaticIPFrame parseFrameData(byte[] frameData)
			throws InvalidParameterLengthException, InvalidEnumValueException {
		FrameDataReader reader = new FrameDataReader(frameData);
		byte control = reader.readByte();
		FrameContentType contentType = FrameContentType.getByValue((byte) (control & 0x0F));
		IPAddressExtensionControl ipExtension = IPAddressExtensionControl.getByValue((byte) ((control >> 4) & 0x03));
		MacSecurityControl security = MacSecurityControl.getByValue((byte) ((control >> 6) & 0x01));
		byte[] source = reader.readBytes(MacHeader.ADDRESS_LENGTH);
		byte[] destination = reader.readBytes(MacHeader.ADDRESS_LENGTH);
		byte[] ipSource = null;
		byte[] ipDestination = null;
		if (ipExtension != IPAddressExtensionControl.NONE) {
			ipSource = reader.readBytes(MacHeader.ADDRESS_LENGTH);
			ipDestination = reader.readBytes(MacHeader.ADDRESS_LENGTH);
		}
		ApplicationHeader applicationHeader = null;
		if (contentType == FrameContentType.HM_IP_APPLICATION) {
			byte sequenceNumber = reader.readByte();
			byte flags = reader.readByte();
			applicationHeader = new ApplicationHeader(source, destination, sequenceNumber,
					(flags & ApplicationHeader.FLAG_RESPONSE_REQUESTED) != 0,
					(flags & ApplicationHeader.FLAG_STAY_AWAKE) != 0);
		}
		byte code = reader.readByte();
		HomeMaticIPFrameType frameType = HomeMaticIPFrameType.getByCode(contentType, code);
		MacHeader header;
		switch (contentType) {
		case HM_IP_APPLICATION:
			header = applicationHeader;
			break;
		case HM_IP_ROUTE_MANAGEMENT:
			header = new RouteManagementHeader(source, destination, RouteManagementCommandType.getByValue(code));
			break;
		default:
			header = new NetworkManagementHeader(source, destination);
			break;
		}
		header.setMacSecurityControl(security);
		header.setIpAddressExtensionControl(ipExtension);
		header.setIPSource(ipSource);
		header.setIPDestination(ipDestination);
		byte[] payload = reader.readToEnd();

		switch (frameType) {
		case HMIP_APP_DIRECT_EXECUTION_COMMAND:
			return DirectExecutionCommandFrame.parse(applicationHeader, payload);
		case HMIP_APP_STATUS_REQUEST:
			return RequestStatusFrame.parse(applicationHeader, payload);
		case HMIP_APP_STATUS:
			return StatusFrame.parse(applicationHeader, payload);
		case HMIP_APP_ANSWER:
			return AnswerFrame.parse(applicationHeader, payload);
		case HMIP_APP_SERVICE:
			return ServiceFrame.parse(applicationHeader, payload);
		case HMIP_APP_OTAU:
			return OTAUFrame.parse(applicationHeader, payload);
		case HMIP_APP_CONFIGURATION_START_PARAMETER_SETTING:
		case HMIP_APP_CONFIGURATION_SET_PARAMETER_BY_INDEX:
		case HMIP_APP_CONFIGURATION_COMMIT_PARAMETER_SETTING:
		case HMIP_APP_CONFIGURATION_DATA_REQUEST:
		case HMIP_APP_CONFIGURATION_DATA:
		case HMIP_APP_CONFIGURATION_CREATE_LINK:
		case HMIP_APP_CONFIGURATION_REMOVE_LINK:
		case HMIP_APP_CONFIGURATION_REQUEST_LINK_PARTNER_LIST:
			return ConfigurationFrame.parse(applicationHeader, frameType, payload);
		case HMIP_NM_DEVICE_INCLUSION_REQUEST:
			return DeviceInclusionRequestFrame.parse((NetworkManagementHeader) header, payload);
		case HMIP_NM_DEVICE_INCLUSION_ACCEPT:
			return DeviceInclusionAcceptFrame.parse((NetworkManagementHeader) header, payload);
		case HMIP_NM_DEVICE_EXCLUSION_REQUEST:
		case HMIP_NM_DEVICE_EXCLUSION_CONCLUDE:
			return new DeviceExclusionFrame((NetworkManagementHeader) header, frameType);
		case HMIP_RM_ROUTE_RESPONSE:
			RouteResponseFrame routeResponseFrame = new RouteResponseFrame((RouteManagementHeader) header);
			routeResponseFrame.setPayload(payload);
			return routeResponseFrame;
		case HMIP_RM_ROUTING_TABLE_REQUEST:
			return new RoutingTableRequestFrame((RouteManagementHeader) header);
		case HMIP_RM_ROUTING_TABLE_RESPONSE:
			RoutingTableResponseFrame routingTableResponseFrame = new RoutingTableResponseFrame(
					(RouteManagementHeader) header);
			routingTableResponseFrame.setPayload(payload);
			return routingTableResponseFrame;
		default:
			throw new InvalidEnumValueException("No frame class for frame type " + frameType);
		}
	}

	/**
	 * @param source
	 *            the sender (3 bytes)
	 * @param destination
	 *            the device (3 bytes), or a group
	 * @param responseRequested
	 *            true if the device shall answer (false for a group)
	 * @param stayAwake
	 *            true if the device shall stay awake for more frames
	 * @param applicationSequenceNumber
	 *            the application sequence number
	 * @param channel
	 *            the channel index
	 * @param actionType
	 *            the action
	 * @return the frame
	 */
	public static DirectExecutionCommandFrame createDirectExecutionCommand(byte[] source, byte[] destination,
			boolean responseRequested, boolean stayAwake, byte applicationSequenceNumber, byte channel,
			DirectExecutionActionType actionType) {
		return new DirectExecutionCommandFrame(
				new ApplicationHeader(source, destination, applicationSequenceNumber, responseRequested, stayAwake),
				channel, actionType);
	}

	/**
	 * @param source
	 *            the sender (3 bytes)
	 * @param destination
	 *            the device (3 bytes), or a group
	 * @param responseRequested
	 *            true if the device shall answer (false for a group)
	 * @param stayAwake
	 *            true if the device shall stay awake for more frames
	 * @param applicationSequenceNumber
	 *            the application sequence number
	 * @param channel
	 *            the channel index
	 * @param level
	 *            the level to go to (unsigned byte, 0 = off)
	 * @return an EXECUTION_START frame, without time span and on time
	 */
	public static DirectExecutionCommandFrame createDirectExecutionExecutionStartCommand(byte[] source,
			byte[] destination, boolean responseRequested, boolean stayAwake, byte applicationSequenceNumber,
			byte channel, byte level) {
		DirectExecutionCommandFrame frame = createDirectExecutionCommand(source, destination, responseRequested,
				stayAwake, applicationSequenceNumber, channel, DirectExecutionActionType.EXECUTION_START);
		frame.setLevel(level);
		return frame;
	}

	/**
	 * @param source
	 *            the sender (3 bytes)
	 * @param destination
	 *            the device (3 bytes), or a group
	 * @param responseRequested
	 *            true if the device shall answer (false for a group)
	 * @param stayAwake
	 *            true if the device shall stay awake for more frames
	 * @param applicationSequenceNumber
	 *            the application sequence number
	 * @param channel
	 *            the channel index
	 * @param identificationMode
	 *            the identification mode
	 * @param targetLevel
	 *            the target level of the identification
	 * @return an IDENTIFY frame, without on time
	 */
	public static DirectExecutionCommandFrame createDirectExecutionIdentifyCommand(byte[] source, byte[] destination,
			boolean responseRequested, boolean stayAwake, byte applicationSequenceNumber, byte channel,
			byte identificationMode, byte targetLevel) {
		DirectExecutionCommandFrame frame = createDirectExecutionCommand(source, destination, responseRequested,
				stayAwake, applicationSequenceNumber, channel, DirectExecutionActionType.IDENTIFY);
		frame.setIdentification(identificationMode, targetLevel);
		return frame;
	}

	/**
	 * @param source
	 *            the sender (3 bytes)
	 * @param destination
	 *            the device (3 bytes)
	 * @param stayAwake
	 *            true if the device shall stay awake for more frames
	 * @param applicationSequenceNumber
	 *            the application sequence number
	 * @param channelIndex
	 *            the channel index
	 * @return the status request, answer requested
	 */
	public static RequestStatusFrame createStausRequestFrame(byte[] source, byte[] destination, boolean stayAwake,
			byte applicationSequenceNumber, int channelIndex) {
		return new RequestStatusFrame(
				new ApplicationHeader(source, destination, applicationSequenceNumber, true, stayAwake),
				(byte) channelIndex);
	}

	/**
	 * @param source
	 *            the sender (3 bytes)
	 * @param destination
	 *            the device (3 bytes)
	 * @param stayAwake
	 *            true if the device shall stay awake for more frames
	 * @param applicationSequenceNumber
	 *            the application sequence number
	 * @param serviceType
	 *            the service list asked for
	 * @param data
	 *            the request data (usually empty)
	 * @return the service request, answer requested
	 */
	public static ServiceFrame createServiceFrame(byte[] source, byte[] destination, boolean stayAwake,
			byte applicationSequenceNumber, ServiceType serviceType, byte[] data) {
		return new ServiceFrame(new ApplicationHeader(source, destination, applicationSequenceNumber, true, stayAwake),
				serviceType, false, data);
	}

	/**
	 * @param source
	 *            the sender (3 bytes)
	 * @param destination
	 *            the device (3 bytes)
	 * @param stayAwake
	 *            true if the device shall stay awake for more frames
	 * @param applicationSequenceNumber
	 *            the application sequence number
	 * @param channel
	 *            the channel index
	 * @param linkPartner
	 *            the link partner, or "no link partner" for the channel's own
	 *            lists
	 * @param linkPartnerChannel
	 *            the channel of the link partner
	 * @param listNumber
	 *            the parameter list
	 * @param linkPartnerOperationMode
	 *            the operation mode of the link partner
	 * @return the START_PARAMETER_SETTING frame, answer requested
	 */
	public static ConfigurationFrame createStartParameterSetting(byte[] source, byte[] destination,
			boolean stayAwake, byte applicationSequenceNumber, byte channel, LinkPartnerAddress linkPartner,
			byte linkPartnerChannel, byte listNumber, byte linkPartnerOperationMode) {
		ConfigurationFrame frame = createConfigurationFrame(source, destination, stayAwake, applicationSequenceNumber,
				HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_START_PARAMETER_SETTING, channel);
		frame.setLinkPartner(linkPartner, linkPartnerChannel);
		frame.setListNumber(listNumber);
		frame.setOperationMode(linkPartnerOperationMode);
		return frame;
	}

	/**
	 * @param source
	 *            the sender (3 bytes)
	 * @param destination
	 *            the device (3 bytes)
	 * @param stayAwake
	 *            true if the device shall stay awake for more frames
	 * @param applicationSequenceNumber
	 *            the application sequence number
	 * @param channel
	 *            the channel index
	 * @param configurationData
	 *            the parameter bytes to write into the list of the running
	 *            parameter setting
	 * @return the SET_PARAMETER_BY_INDEX frame, answer requested
	 */
	public static ConfigurationFrame createSetParameterByIndex(byte[] source, byte[] destination, boolean stayAwake,
			byte applicationSequenceNumber, byte channel, ConfigurationData[] configurationData) {
		ConfigurationFrame frame = createConfigurationFrame(source, destination, stayAwake, applicationSequenceNumber,
				HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_SET_PARAMETER_BY_INDEX, channel);
		frame.setConfigurationData(configurationData);
		return frame;
	}

	/**
	 * @param source
	 *            the sender (3 bytes)
	 * @param destination
	 *            the device (3 bytes)
	 * @param stayAwake
	 *            true if the device shall stay awake for more frames
	 * @param applicationSequenceNumber
	 *            the application sequence number
	 * @param channel
	 *            the channel index
	 * @return the COMMIT_PARAMETER_SETTING frame, answer requested
	 */
	public static ConfigurationFrame createCommitParameterSetting(byte[] source, byte[] destination,
			boolean stayAwake, byte applicationSequenceNumber, byte channel) {
		return createConfigurationFrame(source, destination, stayAwake, applicationSequenceNumber,
				HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_COMMIT_PARAMETER_SETTING, channel);
	}

	/**
	 * @param source
	 *            the sender (3 bytes)
	 * @param destination
	 *            the device (3 bytes)
	 * @param stayAwake
	 *            true if the device shall stay awake for more frames
	 * @param applicationSequenceNumber
	 *            the application sequence number
	 * @param channel
	 *            the channel index
	 * @param linkPartner
	 *            the link partner, or "no link partner" for the channel's own
	 *            lists
	 * @param linkPartnerChannel
	 *            the channel of the link partner
	 * @param parameterList
	 *            the parameter list
	 * @param startParameterID
	 *            the first index asked for
	 * @return the DATA_REQUEST frame, answer requested
	 */
	public static ConfigurationFrame createConfigurationDataRequest(byte[] source, byte[] destination,
			boolean stayAwake, byte applicationSequenceNumber, byte channel, LinkPartnerAddress linkPartner,
			byte linkPartnerChannel, byte parameterList, byte startParameterID) {
		ConfigurationFrame frame = createConfigurationFrame(source, destination, stayAwake, applicationSequenceNumber,
				HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_DATA_REQUEST, channel);
		frame.setLinkPartner(linkPartner, linkPartnerChannel);
		frame.setListNumber(parameterList);
		frame.setStartIndex(startParameterID);
		return frame;
	}

	/**
	 * @param source
	 *            the sender (3 bytes)
	 * @param destination
	 *            the device (3 bytes)
	 * @param stayAwake
	 *            true if the device shall stay awake for more frames
	 * @param applicationSequenceNumber
	 *            the application sequence number
	 * @param channel
	 *            the channel index
	 * @param linkPartner
	 *            the link partner
	 * @param linkPartnerChannel
	 *            the channel of the link partner
	 * @param secondLinkPartnerChannel
	 *            a second channel of the link partner, 0 if unused
	 * @param linkPartnerOperationMode
	 *            the operation mode of the link partner (bit 0x80: access
	 *            controller)
	 * @return the CREATE_LINK frame, answer requested
	 * @throws InvalidParameterLengthException
	 *             if the link partner is missing
	 */
	public static ConfigurationFrame createCreateLink(byte[] source, byte[] destination, boolean stayAwake,
			byte applicationSequenceNumber, byte channel, LinkPartnerAddress linkPartner, byte linkPartnerChannel,
			byte secondLinkPartnerChannel, byte linkPartnerOperationMode) throws InvalidParameterLengthException {
		ConfigurationFrame frame = createLinkFrame(source, destination, stayAwake, applicationSequenceNumber,
				HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_CREATE_LINK, channel, linkPartner, linkPartnerChannel,
				secondLinkPartnerChannel);
		frame.setOperationMode(linkPartnerOperationMode);
		return frame;
	}

	/**
	 * @param source
	 *            the sender (3 bytes)
	 * @param destination
	 *            the device (3 bytes)
	 * @param stayAwake
	 *            true if the device shall stay awake for more frames
	 * @param applicationSequenceNumber
	 *            the application sequence number
	 * @param channel
	 *            the channel index
	 * @param linkPartner
	 *            the link partner
	 * @param linkPartnerChannel
	 *            the channel of the link partner
	 * @param secondLinkPartnerChannel
	 *            a second channel of the link partner, 0 if unused
	 * @return the REMOVE_LINK frame, answer requested
	 * @throws InvalidParameterLengthException
	 *             if the link partner is missing
	 */
	public static ConfigurationFrame createRemoveLink(byte[] source, byte[] destination, boolean stayAwake,
			byte applicationSequenceNumber, byte channel, LinkPartnerAddress linkPartner, byte linkPartnerChannel,
			byte secondLinkPartnerChannel) throws InvalidParameterLengthException {
		return createLinkFrame(source, destination, stayAwake, applicationSequenceNumber,
				HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REMOVE_LINK, channel, linkPartner, linkPartnerChannel,
				secondLinkPartnerChannel);
	}

	/**
	 * @param source
	 *            the sender (3 bytes)
	 * @param destination
	 *            the device (3 bytes)
	 * @param stayAwake
	 *            true if the device shall stay awake for more frames
	 * @param applicationSequenceNumber
	 *            the application sequence number
	 * @param channel
	 *            the channel index
	 * @param startIndex
	 *            the first entry asked for
	 * @return the REQUEST_LINK_PARTNER_LIST frame, answer requested
	 */
	public static ConfigurationFrame createRequestLinkPartnerList(byte[] source, byte[] destination,
			boolean stayAwake, byte applicationSequenceNumber, byte channel, byte startIndex) {
		ConfigurationFrame frame = createConfigurationFrame(source, destination, stayAwake, applicationSequenceNumber,
				HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REQUEST_LINK_PARTNER_LIST, channel);
		frame.setStartIndex(startIndex);
		return frame;
	}

	/**
	 * @param source
	 *            the sender (3 bytes)
	 * @param destination
	 *            the device (3 bytes)
	 * @param macSecurityControl
	 *            whether MAC security is asked for
	 * @return the DEVICE_EXCLUSION_REQUEST frame
	 * @throws InvalidParameterLengthException
	 *             if an address does not have 3 bytes
	 */
	public static DeviceExclusionFrame createDeviceExclusionRequest(byte[] source, byte[] destination,
			MacSecurityControl macSecurityControl) throws InvalidParameterLengthException {
		return createExclusionFrame(source, destination, macSecurityControl,
				HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUSION_REQUEST);
	}

	/**
	 * @param source
	 *            the sender (3 bytes)
	 * @param destination
	 *            the device (3 bytes)
	 * @param macSecurityControl
	 *            whether MAC security is asked for
	 * @return the DEVICE_EXCLUSION_CONCLUDE frame
	 * @throws InvalidParameterLengthException
	 *             if an address does not have 3 bytes
	 */
	public static DeviceExclusionFrame createDeviceExclusionConclude(byte[] source, byte[] destination,
			MacSecurityControl macSecurityControl) throws InvalidParameterLengthException {
		return createExclusionFrame(source, destination, macSecurityControl,
				HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUSION_CONCLUDE);
	}

	private static ConfigurationFrame createConfigurationFrame(byte[] source, byte[] destination, boolean stayAwake,
			byte applicationSequenceNumber, HomeMaticIPFrameType frameType, byte channel) {
		return new ConfigurationFrame(
				new ApplicationHeader(source, destination, applicationSequenceNumber, true, stayAwake), frameType,
				channel);
	}

	private static ConfigurationFrame createLinkFrame(byte[] source, byte[] destination, boolean stayAwake,
			byte applicationSequenceNumber, HomeMaticIPFrameType frameType, byte channel,
			LinkPartnerAddress linkPartner, byte linkPartnerChannel, byte secondLinkPartnerChannel)
			throws InvalidParameterLengthException {
		if (linkPartner == null) {
			throw new InvalidParameterLengthException("No link partner");
		}
		ConfigurationFrame frame = createConfigurationFrame(source, destination, stayAwake, applicationSequenceNumber,
				frameType, channel);
		frame.setLinkPartner(linkPartner, linkPartnerChannel);
		frame.setSecondLinkPartnerChannel(secondLinkPartnerChannel);
		return frame;
	}

	private static DeviceExclusionFrame createExclusionFrame(byte[] source, byte[] destination,
			MacSecurityControl macSecurityControl, HomeMaticIPFrameType frameType)
			throws InvalidParameterLengthException {
		if (source == null || source.length != MacHeader.ADDRESS_LENGTH || destination == null
				|| destination.length != MacHeader.ADDRESS_LENGTH) {
			throw new InvalidParameterLengthException("Source and destination must have 3 bytes");
		}
		NetworkManagementHeader header = new NetworkManagementHeader(source, destination);
		header.setMacSecurityControl(macSecurityControl);
		return new DeviceExclusionFrame(header, frameType);
	}
}
