package de.eq3.cbcs.lib.commdevice;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The line framing between the server and a radio module on a serial line:
 * <code>0xFD | length (2 bytes, big endian) | content (length bytes) | CRC-16 (2 bytes, big endian)</code>.
 * The content layout is described at {@link de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter}; the
 * CRC is CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) over the two length bytes and the content. One instance
 * decodes one incoming byte stream; a frame whose length is out of range or whose CRC fails is refused (logged
 * and dropped) and the decoder looks for the next start byte behind the refused one.
 */
public class FrameCodec {

	/** First byte of every frame. */
	public static final byte START = (byte) 0xFD;

	/** Smallest content: subsystem, sequence number and command. */
	public static final int MIN_CONTENT_LENGTH = 3;

	/** Largest content. */
	public static final int MAX_CONTENT_LENGTH = 1024;

	/** A frame not complete this long after its start byte arrived is given up. */
	private static final long FRAME_TIMEOUT_MILLIS = 500;

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(FrameCodec.class);

	private final String name;

	private byte[] buffer = new byte[2 * (MAX_CONTENT_LENGTH + 5)];

	private int count = 0;

	private long frameStart = 0;

	/**
	 * @param name
	 *            the name of the stream in log lines (e.g. the port)
	 */
	public FrameCodec(String name) {
		this.name = name;
	}

	/**
	 * Builds the frame for a content.
	 *
	 * @param content
	 *            the content
	 * @return start byte, length, content and CRC
	 * @throws IllegalArgumentException
	 *             if the content is shorter or longer than allowed
	 */
	public static byte[] encode(byte[] content) {
		if (content.length < MIN_CONTENT_LENGTH || content.length > MAX_CONTENT_LENGTH) {
			throw new IllegalArgumentException("Frame content length " + content.length + " out of range");
		}
		byte[] frame = new byte[content.length + 5];
		frame[0] = START;
		frame[1] = (byte) (content.length >> 8);
		frame[2] = (byte) content.length;
		System.arraycopy(content, 0, frame, 3, content.length);
		int crc = crc16(frame, 1, content.length + 2);
		frame[frame.length - 2] = (byte) (crc >> 8);
		frame[frame.length - 1] = (byte) crc;
		return frame;
	}

	/**
	 * CRC-16/CCITT, polynomial 0x1021, start value 0xFFFF, no reflection.
	 *
	 * @param data
	 *            the bytes
	 * @param offset
	 *            the first byte
	 * @param length
	 *            the number of bytes
	 * @return the CRC (16 bits)
	 */
	public static int crc16(byte[] data, int offset, int length) {
		int crc = 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	/**
	 * Takes the next bytes of the stream.
	 *
	 * @param data
	 *            the bytes read
	 * @param offset
	 *            the first byte
	 * @param length
	 *            the number of bytes
	 * @return the contents of the frames completed by these bytes, in order
	 */
	public List<byte[]> decode(byte[] data, int offset, int length) {
		long now = System.currentTimeMillis();
		if (count > 0 && now - frameStart > FRAME_TIMEOUT_MILLIS) {
			logger.warn("{}: incomplete frame refused after {} ms: {}", name, now - frameStart,
					ByteArrayUtils.getHexString(Arrays.copyOf(buffer, count)));
			drop(1);
			frameStart = now;
		}
		if (count == 0) {
			frameStart = now;
		}
		if (count + length > buffer.length) {
			buffer = Arrays.copyOf(buffer, count + length);
		}
		System.arraycopy(data, offset, buffer, count, length);
		count += length;

		List<byte[]> frames = new ArrayList<byte[]>();
		while (count > 0) {
			int start = 0;
			while (start < count && buffer[start] != START) {
				start++;
			}
			if (start > 0) {
				logger.warn("{}: {} bytes outside a frame dropped: {}", name, start,
						ByteArrayUtils.getHexString(Arrays.copyOf(buffer, start)));
				drop(start);
				frameStart = now;
				continue;
			}
			if (count < 3) {
				break;
			}
			int contentLength = ((buffer[1] & 0xFF) << 8) | (buffer[2] & 0xFF);
			if (contentLength < MIN_CONTENT_LENGTH || contentLength > MAX_CONTENT_LENGTH) {
				logger.warn("{}: frame refused, length {} out of range", name, contentLength);
				drop(1);
				continue;
			}
			int frameLength = contentLength + 5;
			if (count < frameLength) {
				break;
			}
			int crc = ((buffer[frameLength - 2] & 0xFF) << 8) | (buffer[frameLength - 1] & 0xFF);
			if (crc != crc16(buffer, 1, contentLength + 2)) {
				logger.warn("{}: frame refused, checksum wrong: {}", name,
						ByteArrayUtils.getHexString(Arrays.copyOf(buffer, frameLength)));
				drop(1);
				continue;
			}
			frames.add(Arrays.copyOfRange(buffer, 3, 3 + contentLength));
			drop(frameLength);
			frameStart = now;
		}
		return frames;
	}

	private void drop(int bytes) {
		System.arraycopy(buffer, bytes, buffer, 0, count - bytes);
		count -= bytes;
	}
}
