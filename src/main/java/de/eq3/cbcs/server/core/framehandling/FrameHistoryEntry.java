package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

/**
 * One received application frame in the history of
 * {@link HMIPApplicationFrameDuplicationChecker}.
 */
public class FrameHistoryEntry {

	private final int sequenceNumber;
	private final HomeMaticIPFrameType frameType;
	private final boolean response;
	private final long timestamp;

	/**
	 * @param sequenceNumber
	 *            the application sequence number (0..255)
	 * @param frameType
	 *            the frame type
	 * @param response
	 *            true if the frame answers a request
	 * @param timestamp
	 *            the time the frame was received (ms since the epoch)
	 */
	public FrameHistoryEntry(int sequenceNumber, HomeMaticIPFrameType frameType, boolean response, long timestamp) {
		this.sequenceNumber = sequenceNumber;
		this.frameType = frameType;
		this.response = response;
		this.timestamp = timestamp;
	}

	/**
	 * @return the application sequence number (0..255)
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * @return the frame type
	 */
	public HomeMaticIPFrameType getFrameType() {
		return frameType;
	}

	/**
	 * @return true if the frame answers a request
	 */
	public boolean isResponse() {
		return response;
	}

	/**
	 * @return the time the frame was received (ms since the epoch)
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param sequenceNumber
	 *            the application sequence number of a received frame
	 * @param frameType
	 *            its frame type
	 * @param response
	 *            whether it answers a request
	 * @return true if the frame is a repeat of this entry's frame
	 */
	public boolean isDuplicate(int sequenceNumber, HomeMaticIPFrameType frameType, boolean response) {
		return this.sequenceNumber == sequenceNumber && this.frameType == frameType && this.response == response;
	}

	@Override
	public String toString() {
		return "FrameHistoryEntry [sequenceNumber=" + sequenceNumber + ", frameType=" + frameType + ", response="
				+ response + ", timestamp=" + timestamp + "]";
	}
}
