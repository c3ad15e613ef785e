package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.FrameDataReader;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A direct execution command: sets a channel's state (switch on/off, level,
 * lock, identify...). Payload: [channel][action] and then, by action,
 * <ul>
 * <li>EXECUTION_START: [level][time flags: bit 0 time span, bit 1 on time][time
 * span, 2 bytes, if flagged][on time, 2 bytes, if flagged]</li>
 * <li>IDENTIFY: [identification mode][target level][time flags: bit 1 on
 * time][on time, 2 bytes, if flagged]</li>
 * <li>any other action: the device specific data records, each [data
 * type][data], up to the end</li>
 * </ul>
 */
public class DirectExecutionCommandFrame implements IHomeMaticIPFrame {

	private static final int FLAG_TIME_SPAN = 0x01;
	private static final int FLAG_ON_TIME = 0x02;

	private final ApplicationHeader header;
	private final byte channel;
	private final DirectExecutionActionType actionType;
	private byte level;
	private byte identificationMode;
	private byte identifyTargetLevel;
	private DirectExecutionTime timeSpan;
	private DirectExecutionTime onTime;
	private List<DirectExecutionData> deviceSpecificData = new ArrayList<DirectExecutionData>();

	/**
	 * @param header
	 *            the header
	 * @param channel
	 *            the channel index
	 * @param actionType
	 *            what the channel shall do
	 */
	public DirectExecutionCommandFrame(ApplicationHeader header, byte channel, DirectExecutionActionType actionType) {
		this.header = header;
		this.channel = channel;
		this.actionType = actionType;
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_APP_DIRECT_EXECUTION_COMMAND;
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
	 * @return what the channel shall do
	 */
	public DirectExecutionActionType getActionType() {
		return actionType;
	}

	/**
	 * @return the level of EXECUTION_START (unsigned byte, 0 = off)
	 */
	public byte getLevel() {
		return level;
	}

	/**
	 * @param level
	 *            the level of EXECUTION_START (unsigned byte, 0 = off)
	 */
	public void setLevel(byte level) {
		this.level = level;
	}

	/**
	 * @return the identification mode of IDENTIFY
	 */
	public byte getIdentificationMode() {
		return identificationMode;
	}

	/**
	 * @return the target level of IDENTIFY
	 */
	public byte getIdentifyTargetLevel() {
		return identifyTargetLevel;
	}

	/**
	 * @param identificationMode
	 *            the identification mode of IDENTIFY
	 * @param identifyTargetLevel
	 *            the target level of IDENTIFY
	 */
	public void setIdentification(byte identificationMode, byte identifyTargetLevel) {
		this.identificationMode = identificationMode;
		this.identifyTargetLevel = identifyTargetLevel;
	}

	/**
	 * @return the time span to reach the level (EXECUTION_START), or null
	 */
	public DirectExecutionTime getTimeSpan() {
		return timeSpan;
	}

	/**
	 * @param timeSpan
	 *            the time span to reach the level (EXECUTION_START), or null
	 */
	public void setTimeSpan(DirectExecutionTime timeSpan) {
		this.timeSpan = timeSpan;
	}

	/**
	 * @return how long the level (or identification) holds, or null for ever
	 */
	public DirectExecutionTime getOnTime() {
		return onTime;
	}

	/**
	 * @param onTime
	 *            how long the level (or identification) holds, or null for ever
	 */
	public void setOnTime(DirectExecutionTime onTime) {
		this.onTime = onTime;
	}

	/**
	 * @return the device specific data records (of actions other than
	 *         EXECUTION_START and IDENTIFY)
	 */
	public List<DirectExecutionData> getDeviceSpecificData() {
		return deviceSpecificData;
	}

	/**
	 * @param deviceSpecificData
	 *            the device specific data records
	 */
	public void setDeviceSpecificData(List<DirectExecutionData> deviceSpecificData) {
		this.deviceSpecificData = deviceSpecificData == null ? new ArrayList<DirectExecutionData>()
				: deviceSpecificData;
	}

	@Override
	public byte[] getPayload() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(channel);
		out.write(actionType.getValue());
		switch (actionType) {
		case EXECUTION_START:
			out.write(level);
			writeTimes(out, timeSpan, onTime);
			break;
		case IDENTIFY:
			out.write(identificationMode);
			out.write(identifyTargetLevel);
			writeTimes(out, null, onTime);
			break;
		default:
			for (DirectExecutionData data : deviceSpecificData) {
				out.write(data.getDataType().getValue());
				byte[] bytes = data.getData();
				out.write(bytes, 0, bytes.length);
			}
			break;
		}
		return out.toByteArray();
	}

	private static void writeTimes(ByteArrayOutputStream out, DirectExecutionTime timeSpan,
			DirectExecutionTime onTime) {
		out.write((timeSpan != null ? FLAG_TIME_SPAN : 0) | (onTime != null ? FLAG_ON_TIME : 0));
		if (timeSpan != null) {
			out.write(timeSpan.toBytes(), 0, 2);
		}
		if (onTime != null) {
			out.write(onTime.toBytes(), 0, 2);
		}
	}

	/**
	 * @param header
	 *            the parsed header
	 * @param payload
	 *            the payload
	 * @return the frame
	 * @throws InvalidParameterLengthException
	 *             if the payload is too short, or a data record too long
	 * @throws InvalidEnumValueException
	 *             if the action or a data type is unknown
	 */
	public static DirectExecutionCommandFrame parse(ApplicationHeader header, byte[] payload)
			throws InvalidParameterLengthException, InvalidEnumValueException {
		FrameDataReader reader = new FrameDataReader(payload);
		byte channel = reader.readByte();
		DirectExecutionCommandFrame frame = new DirectExecutionCommandFrame(header, channel,
				DirectExecutionActionType.getByValue(reader.readByte()));
		switch (frame.actionType) {
		case EXECUTION_START:
			frame.level = reader.readByte();
			frame.readTimes(reader);
			break;
		case IDENTIFY:
			frame.identificationMode = reader.readByte();
			frame.identifyTargetLevel = reader.readByte();
			frame.readTimes(reader);
			break;
		default:
			while (reader.remaining() > 0) {
				DirectExecutionDataType dataType = DirectExecutionDataType.getByValue(reader.readByte());
				frame.deviceSpecificData.add(new DirectExecutionData(dataType, reader.readBytes(dataType.getLength())));
			}
			break;
		}
		return frame;
	}

	private void readTimes(FrameDataReader reader) throws InvalidParameterLengthException {
		byte flags = reader.readByte();
		if ((flags & FLAG_TIME_SPAN) != 0) {
			timeSpan = new DirectExecutionTime(reader.readBytes(2));
		}
		if ((flags & FLAG_ON_TIME) != 0) {
			onTime = new DirectExecutionTime(reader.readBytes(2));
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("DirectExecutionCommandFrame [").append(header).append(", channel=")
				.append(channel).append(", ").append(actionType);
		if (actionType == DirectExecutionActionType.EXECUTION_START) {
			builder.append(", level=").append(level & 0xFF);
		} else if (actionType == DirectExecutionActionType.IDENTIFY) {
			builder.append(", mode=").append(identificationMode).append(", targetLevel=")
					.append(identifyTargetLevel & 0xFF);
		} else if (!deviceSpecificData.isEmpty()) {
			builder.append(", data=").append(deviceSpecificData);
		}
		if (timeSpan != null) {
			builder.append(", timeSpan=").append(timeSpan);
		}
		if (onTime != null) {
			builder.append(", onTime=").append(onTime);
		}
		return builder.append("]").toString();
	}
}
