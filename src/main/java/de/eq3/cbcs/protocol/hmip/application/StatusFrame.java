package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.protocol.hmip.FrameDataReader;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A status frame of a device: the status of one channel. It may also acknowledge
 * a request on the application layer ("piggyback" ACK), carrying the request's
 * sequence number. Payload: [flags: bit 0 piggyback ACK][channel][status data];
 * in the status data each state parameter of the channel (with a size above 0)
 * is at its index with its size, converted by its type converter.
 */
public class StatusFrame implements IHomeMaticIPFrame {

	private static final int FLAG_PIGGYBACK_ACK = 0x01;

	private final ApplicationHeader header;
	private final boolean piggybackAppACK;
	private final byte channel;
	private final byte[] statusData;

	/**
	 * @param header
	 *            the header
	 * @param piggybackAppACK
	 *            true if the frame also acknowledges the request with the same
	 *            application sequence number
	 */
	public StatusFrame(ApplicationHeader header, boolean piggybackAppACK) {
		this(header, piggybackAppACK, (byte) 0, new byte[0]);
	}

	/**
	 * @param header
	 *            the header
	 * @param piggybackAppACK
	 *            true if the frame also acknowledges the request with the same
	 *            application sequence number
	 * @param channel
	 *            the channel index
	 * @param statusData
	 *            the status data of the channel (see
	 *            {@link #createStatusData(StateDescription, Map)})
	 */
	public StatusFrame(ApplicationHeader header, boolean piggybackAppACK, byte channel, byte[] statusData) {
		this.header = header;
		this.piggybackAppACK = piggybackAppACK;
		this.channel = channel;
		this.statusData = statusData == null ? new byte[0] : statusData.clone();
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_APP_STATUS;
	}

	@Override
	public ApplicationHeader getHeader() {
		return header;
	}

	/**
	 * @return true if the frame also acknowledges the request with the same
	 *         application sequence number
	 */
	public boolean isPiggybackAppACK() {
		return piggybackAppACK;
	}

	/**
	 * @return the channel index
	 */
	public byte getChannel() {
		return channel;
	}

	/**
	 * @return the status data of the channel
	 */
	public byte[] getStatusData() {
		return statusData.clone();
	}

	/**
	 * Decodes the status data.
	 *
	 * @param stateDescription
	 *            the state description of the channel; may be null
	 * @return the values of the state parameters that the status data holds, by
	 *         name
	 * @throws ConversionException
	 *             if a value cannot be converted
	 */
	public Map<String, Object> getChannelValues(StateDescription stateDescription) throws ConversionException {
		Map<String, Object> values = new HashMap<String, Object>();
		if (stateDescription != null) {
			for (StateParameter parameter : stateDescription.getParameters()) {
				int end = parameter.getIndex() + parameter.getSize();
				if (parameter.getSize() > 0 && end <= statusData.length) {
					values.put(parameter.getName(), parameter.getTypeConverter()
							.convertPhysicalToLogical(Arrays.copyOfRange(statusData, parameter.getIndex(), end)));
				}
			}
		}
		return values;
	}

	/**
	 * Encodes the status data of a channel (for a device, or a test).
	 *
	 * @param stateDescription
	 *            the state description of the channel
	 * @param values
	 *            the values by parameter name; a missing value is the parameter's
	 *            default, or 0
	 * @return the status data, up to the last byte of the state parameters
	 * @throws ConversionException
	 *             if a value cannot be converted
	 */
	public static byte[] createStatusData(StateDescription stateDescription, Map<String, Object> values)
			throws ConversionException {
		int length = 0;
		for (StateParameter parameter : stateDescription.getParameters()) {
			if (parameter.getSize() > 0) {
				length = Math.max(length, parameter.getIndex() + parameter.getSize());
			}
		}
		byte[] data = new byte[length];
		for (StateParameter parameter : stateDescription.getParameters()) {
			Object value = values.containsKey(parameter.getName()) ? values.get(parameter.getName())
					: parameter.getDefaultValue();
			if (parameter.getSize() > 0 && value != null) {
				byte[] physical = parameter.getTypeConverter().convertLogicalToPhysical(value);
				System.arraycopy(physical, physical.length - parameter.getSize(), data, parameter.getIndex(),
						parameter.getSize());
			}
		}
		return data;
	}

	@Override
	public byte[] getPayload() {
		byte[] payload = new byte[2 + statusData.length];
		payload[0] = (byte) (piggybackAppACK ? FLAG_PIGGYBACK_ACK : 0);
		payload[1] = channel;
		System.arraycopy(statusData, 0, payload, 2, statusData.length);
		return payload;
	}

	/**
	 * @param header
	 *            the parsed header
	 * @param payload
	 *            the payload
	 * @return the frame
	 * @throws InvalidParameterLengthException
	 *             if the payload is shorter than 2 bytes
	 */
	public static StatusFrame parse(ApplicationHeader header, byte[] payload) throws InvalidParameterLengthException {
		FrameDataReader reader = new FrameDataReader(payload);
		boolean piggybackAppACK = (reader.readByte() & FLAG_PIGGYBACK_ACK) != 0;
		return new StatusFrame(header, piggybackAppACK, reader.readByte(), reader.readToEnd());
	}

	@Override
	public String toString() {
		return "StatusFrame [" + header + ", piggybackAppACK=" + piggybackAppACK + ", channel=" + channel
				+ ", statusData=" + ByteArrayUtils.getHexString(statusData) + "]";
	}
}
