package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.FrameDataReader;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.io.ByteArrayOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A configuration frame: reads or writes a parameter list of a channel (its own
 * lists, or those of a link), or creates, removes or lists links. A write is
 * START_PARAMETER_SETTING, SET_PARAMETER_BY_INDEX (any number) and
 * COMMIT_PARAMETER_SETTING, each acknowledged by an AnswerFrame; a
 * DATA_REQUEST is answered by a DATA frame. Payload by frame type (lp = link
 * partner address, 4 bytes, see {@link LinkPartnerAddress}; data = pairs
 * [index][value], see {@link ConfigurationData}):
 * <ul>
 * <li>START_PARAMETER_SETTING: [channel][lp][lp channel][list][lp operation
 * mode]</li>
 * <li>SET_PARAMETER_BY_INDEX: [channel][data...]</li>
 * <li>COMMIT_PARAMETER_SETTING: [channel]</li>
 * <li>DATA_REQUEST: [channel][lp][lp channel][list][start index]</li>
 * <li>DATA: [channel][list][data...]</li>
 * <li>CREATE_LINK: [channel][lp][lp channel][second lp channel][lp operation
 * mode]</li>
 * <li>REMOVE_LINK: [channel][lp][lp channel][second lp channel]</li>
 * <li>REQUEST_LINK_PARTNER_LIST: [channel][start index]; the device answers
 * with the same frame type, followed by its link partners of the channel from
 * the start index: ([lp][lp channel])...</li>
 * </ul>
 */
public class ConfigurationFrame implements IHomeMaticIPFrame {

	private final ApplicationHeader header;
	private final HomeMaticIPFrameType frameType;
	private final byte channel;
	private LinkPartnerAddress linkPartner = LinkPartnerAddress.getDeviceConfigurationLinkPartner();
	private byte linkPartnerChannel;
	private byte secondLinkPartnerChannel;
	private byte listNumber;
	private byte operationMode;
	private byte startIndex;
	private ConfigurationData[] configurationData = new ConfigurationData[0];
	private final List<Map.Entry<LinkPartnerAddress, Byte>> linkPartners = new ArrayList<>();

	/**
	 * @param header
	 *            the header
	 * @param frameType
	 *            one of the HMIP_APP_CONFIGURATION_ frame types
	 * @param channel
	 *            the channel index
	 * @throws IllegalArgumentException
	 *             if the frame type is no configuration frame type
	 */
	public ConfigurationFrame(ApplicationHeader header, HomeMaticIPFrameType frameType, byte channel) {
		if (!isConfigurationFrameType(frameType)) {
			throw new IllegalArgumentException("Not a configuration frame type: " + frameType);
		}
		this.header = header;
		this.frameType = frameType;
		this.channel = channel;
	}

	/**
	 * @param frameType
	 *            a frame type
	 * @return true if it is one of the configuration frame types
	 */
	public static boolean isConfigurationFrameType(HomeMaticIPFrameType frameType) {
		return frameType != null && frameType.name().startsWith("HMIP_APP_CONFIGURATION_");
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return frameType;
	}

	@Override
	public ApplicationHeader getHeader() {
		return header;
	}

	/**
	 * @return the channel index
	 */
	public byte getChannel() {
		return channel;
	}

	/**
	 * @return the link partner; "no link partner" for the channel's own lists
	 */
	public LinkPartnerAddress getLinkPartner() {
		return linkPartner;
	}

	/**
	 * @return the channel of the link partner
	 */
	public byte getLinkPartnerChannel() {
		return linkPartnerChannel;
	}

	/**
	 * @param linkPartner
	 *            the link partner; "no link partner" for the channel's own lists
	 * @param linkPartnerChannel
	 *            the channel of the link partner
	 */
	public void setLinkPartner(LinkPartnerAddress linkPartner, byte linkPartnerChannel) {
		this.linkPartner = linkPartner == null ? LinkPartnerAddress.getDeviceConfigurationLinkPartner() : linkPartner;
		this.linkPartnerChannel = linkPartnerChannel;
	}

	/**
	 * @return the second channel of the link partner (CREATE_LINK, REMOVE_LINK;
	 *         0 if unused)
	 */
	public byte getSecondLinkPartnerChannel() {
		return secondLinkPartnerChannel;
	}

	/**
	 * @param secondLinkPartnerChannel
	 *            the second channel of the link partner (0 if unused)
	 */
	public void setSecondLinkPartnerChannel(byte secondLinkPartnerChannel) {
		this.secondLinkPartnerChannel = secondLinkPartnerChannel;
	}

	/**
	 * @return the number of the parameter list
	 */
	public byte getListNumber() {
		return listNumber;
	}

	/**
	 * @param listNumber
	 *            the number of the parameter list
	 */
	public void setListNumber(byte listNumber) {
		this.listNumber = listNumber;
	}

	/**
	 * @return the operation mode of the link partner (bit 0x80: access
	 *         controller)
	 */
	public byte getOperationMode() {
		return operationMode;
	}

	/**
	 * @param operationMode
	 *            the operation mode of the link partner (bit 0x80: access
	 *            controller)
	 */
	public void setOperationMode(byte operationMode) {
		this.operationMode = operationMode;
	}

	/**
	 * @return the first index (DATA_REQUEST) or entry (REQUEST_LINK_PARTNER_LIST)
	 *         asked for
	 */
	public byte getStartIndex() {
		return startIndex;
	}

	/**
	 * @param startIndex
	 *            the first index or entry asked for
	 */
	public void setStartIndex(byte startIndex) {
		this.startIndex = startIndex;
	}

	/**
	 * @return the parameter bytes (SET_PARAMETER_BY_INDEX, DATA)
	 */
	public ConfigurationData[] getConfigurationData() {
		return configurationData.clone();
	}

	/**
	 * @param configurationData
	 *            the parameter bytes (SET_PARAMETER_BY_INDEX, DATA)
	 */
	public void setConfigurationData(ConfigurationData[] configurationData) {
		this.configurationData = configurationData == null ? new ConfigurationData[0] : configurationData.clone();
	}

	/**
	 * @return the link partners and their channels in a device's answer to
	 *         REQUEST_LINK_PARTNER_LIST (mutable)
	 */
	public List<Map.Entry<LinkPartnerAddress, Byte>> getLinkPartners() {
		return linkPartners;
	}

	@Override
	public byte[] getPayload() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(channel);
		switch (frameType) {
		case HMIP_APP_CONFIGURATION_START_PARAMETER_SETTING:
			writeLinkPartner(out);
			out.write(listNumber);
			out.write(operationMode);
			break;
		case HMIP_APP_CONFIGURATION_DATA_REQUEST:
			writeLinkPartner(out);
			out.write(listNumber);
			out.write(startIndex);
			break;
		case HMIP_APP_CONFIGURATION_CREATE_LINK:
			writeLinkPartner(out);
			out.write(secondLinkPartnerChannel);
			out.write(operationMode);
			break;
		case HMIP_APP_CONFIGURATION_REMOVE_LINK:
			writeLinkPartner(out);
			out.write(secondLinkPartnerChannel);
			break;
		case HMIP_APP_CONFIGURATION_DATA:
			out.write(listNumber);
			writeConfigurationData(out);
			break;
		case HMIP_APP_CONFIGURATION_SET_PARAMETER_BY_INDEX:
			writeConfigurationData(out);
			break;
		case HMIP_APP_CONFIGURATION_REQUEST_LINK_PARTNER_LIST:
			out.write(startIndex);
			for (Map.Entry<LinkPartnerAddress, Byte> partner : linkPartners) {
				out.write(partner.getKey().toBytes(), 0, LinkPartnerAddress.LENGTH);
				out.write(partner.getValue());
			}
			break;
		default:
			break;
		}
		return out.toByteArray();
	}

	private void writeLinkPartner(ByteArrayOutputStream out) {
		out.write(linkPartner.toBytes(), 0, LinkPartnerAddress.LENGTH);
		out.write(linkPartnerChannel);
	}

	private void writeConfigurationData(ByteArrayOutputStream out) {
		for (ConfigurationData data : configurationData) {
			out.write(data.getIndex());
			out.write(data.getValue());
		}
	}

	/**
	 * @param header
	 *            the parsed header
	 * @param frameType
	 *            the parsed frame type, one of the configuration frame types
	 * @param payload
	 *            the payload
	 * @return the frame
	 * @throws InvalidParameterLengthException
	 *             if the payload is too short, or has half a data pair
	 * @throws InvalidEnumValueException
	 *             if a link partner address type is unknown
	 */
	public static ConfigurationFrame parse(ApplicationHeader header, HomeMaticIPFrameType frameType, byte[] payload)
			throws InvalidParameterLengthException, InvalidEnumValueException {
		FrameDataReader reader = new FrameDataReader(payload);
		ConfigurationFrame frame = new ConfigurationFrame(header, frameType, reader.readByte());
		switch (frameType) {
		case HMIP_APP_CONFIGURATION_START_PARAMETER_SETTING:
			frame.setLinkPartner(LinkPartnerAddress.read(reader), reader.readByte());
			frame.listNumber = reader.readByte();
			frame.operationMode = reader.readByte();
			break;
		case HMIP_APP_CONFIGURATION_DATA_REQUEST:
			frame.setLinkPartner(LinkPartnerAddress.read(reader), reader.readByte());
			frame.listNumber = reader.readByte();
			frame.startIndex = reader.readByte();
			break;
		case HMIP_APP_CONFIGURATION_CREATE_LINK:
			frame.setLinkPartner(LinkPartnerAddress.read(reader), reader.readByte());
			frame.secondLinkPartnerChannel = reader.readByte();
			frame.operationMode = reader.readByte();
			break;
		case HMIP_APP_CONFIGURATION_REMOVE_LINK:
			frame.setLinkPartner(LinkPartnerAddress.read(reader), reader.readByte());
			frame.secondLinkPartnerChannel = reader.readByte();
			break;
		case HMIP_APP_CONFIGURATION_DATA:
			frame.listNumber = reader.readByte();
			frame.configurationData = readConfigurationData(reader);
			break;
		case HMIP_APP_CONFIGURATION_SET_PARAMETER_BY_INDEX:
			frame.configurationData = readConfigurationData(reader);
			break;
		case HMIP_APP_CONFIGURATION_REQUEST_LINK_PARTNER_LIST:
			frame.startIndex = reader.readByte();
			while (reader.remaining() > 0) {
				frame.linkPartners.add(new AbstractMap.SimpleEntry<>(LinkPartnerAddress.read(reader), reader.readByte()));
			}
			break;
		default:
			break;
		}
		return frame;
	}

	private static ConfigurationData[] readConfigurationData(FrameDataReader reader)
			throws InvalidParameterLengthException {
		List<ConfigurationData> data = new ArrayList<ConfigurationData>();
		while (reader.remaining() > 0) {
			byte[] pair = reader.readBytes(2);
			data.add(new ConfigurationData(pair[0], pair[1]));
		}
		return data.toArray(new ConfigurationData[data.size()]);
	}

	@Override
	public String toString() {
		return "ConfigurationFrame [" + header + ", " + frameType + ", channel=" + channel + ", linkPartner="
				+ linkPartner + ":" + linkPartnerChannel + ", list=" + listNumber + ", operationMode="
				+ (operationMode & 0xFF) + ", startIndex=" + (startIndex & 0xFF) + ", data="
				+ Arrays.toString(configurationData) + "]";
	}
}
