package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.protocol.hmip.mac.MacHeader;

/**
 * A HmIP radio frame: a header and a payload of a given frame type. On the radio
 * a frame is its header, the frame type byte and the payload (see
 * {@link HomeMaticIPFrameFactory}).
 */
public interface IHomeMaticIPFrame {

	/**
	 * @return the kind of the frame
	 */
	HomeMaticIPFrameType getFrameType();

	/**
	 * @return the header; application frames return an
	 *         {@link de.eq3.cbcs.protocol.hmip.application.ApplicationHeader}
	 */
	MacHeader getHeader();

	/**
	 * @return the encoded payload, the bytes after the frame type byte
	 */
	byte[] getPayload();

	/**
	 * @return the encoded frame: header, frame type byte, payload
	 * @throws IllegalStateException
	 *             if the frame cannot be encoded (e.g. an address without 3
	 *             bytes)
	 */
	default byte[] toBytes() {
		byte[] header = getHeader().toBytes();
		byte[] payload = getPayload();
		byte[] frame = new byte[header.length + 1 + payload.length];
		System.arraycopy(header, 0, frame, 0, header.length);
		frame[header.length] = getFrameType().getCode();
		System.arraycopy(payload, 0, frame, header.length + 1, payload.length);
		return frame;
	}
}
