package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.FrameDataReader;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * The application layer answer (ACK or NACK) of a device to a request with the
 * same application sequence number. Payload: [status: 0x00 ACK, any other value
 * NACK with that error code].
 */
public class AnswerFrame implements IHomeMaticIPFrame {

	/** The status of an ACK. */
	public static final byte STATUS_ACK = 0x00;

	private final ApplicationHeader header;
	private final byte status;

	/**
	 * @param header
	 *            the header, with the sequence number of the request
	 * @param status
	 *            {@link #STATUS_ACK}, or the error code of a NACK
	 */
	public AnswerFrame(ApplicationHeader header, byte status) {
		this.header = header;
		this.status = status;
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_APP_ANSWER;
	}

	@Override
	public ApplicationHeader getHeader() {
		return header;
	}

	/**
	 * @return true for an ACK, false for a NACK
	 */
	public boolean isAck() {
		return status == STATUS_ACK;
	}

	/**
	 * @return {@link #STATUS_ACK}, or the error code of a NACK
	 */
	public byte getStatus() {
		return status;
	}

	@Override
	public byte[] getPayload() {
		return new byte[] { status };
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
	public static AnswerFrame parse(ApplicationHeader header, byte[] payload) throws InvalidParameterLengthException {
		return new AnswerFrame(header, new FrameDataReader(payload).readByte());
	}

	@Override
	public String toString() {
		return "AnswerFrame [" + header + ", " + (isAck() ? "ACK" : "NACK " + (status & 0xFF)) + "]";
	}
}
