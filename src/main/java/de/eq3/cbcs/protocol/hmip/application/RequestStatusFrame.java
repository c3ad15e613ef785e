package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.FrameDataReader;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Asks a device for the status of a channel; the device answers with a
 * {@link StatusFrame}. Payload: [channel].
 */
public class RequestStatusFrame implements IHomeMaticIPFrame {

	private final ApplicationHeader header;
	private final byte channel;

	/**
	 * @param header
	 *            the header
	 * @param channel
	 *            the channel index
	 */
	public RequestStatusFrame(ApplicationHeader header, byte channel) {
		this.header = header;
		this.channel = channel;
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_APP_STATUS_REQUEST;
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

	@Override
	public byte[] getPayload() {
		return new byte[] { channel };
	}

	/**
	 * @param header
	 *            the parsed header
	 * @param payload
	 *            the payload
	 * @return the frame
	 * @throws InvalidParameterLengthException
	 *             if the payload is empty
	 */
	public static RequestStatusFrame parse(ApplicationHeader header, byte[] payload)
			throws InvalidParameterLengthException {
		return new RequestStatusFrame(header, new FrameDataReader(payload).readByte());
	}

	@Override
	public String toString() {
		return "RequestStatusFrame [" + header + ", channel=" + channel + "]";
	}
}
