package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;

/**
 * The header of a HmIP application frame: the MAC header plus the application
 * sequence number, whether the receiver is asked to answer, and whether it
 * shall stay awake for more frames. On the radio: the MAC header, then
 * [application sequence number][flags: bit 0 response requested, bit 1 stay
 * awake] (see {@link de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory}).
 */
public class ApplicationHeader extends MacHeader {

	/** Flag: the receiver is asked to answer. */
	public static final int FLAG_RESPONSE_REQUESTED = 0x01;
	/** Flag: the receiver shall stay awake, more frames follow. */
	public static final int FLAG_STAY_AWAKE = 0x02;

	private final byte applicationSequenceNumber;
	private final boolean applicationResponseRequested;
	private final boolean stayAwake;

	/**
	 * @param source
	 *            the radio address of the sender (3 bytes)
	 * @param destination
	 *            the radio address of the receiver (3 bytes)
	 * @param applicationSequenceNumber
	 *            the application sequence number; an answer carries the number of
	 *            its request
	 * @param applicationResponseRequested
	 *            true if the receiver is asked to answer
	 */
	public ApplicationHeader(byte[] source, byte[] destination, byte applicationSequenceNumber,
			boolean applicationResponseRequested) {
		this(source, destination, applicationSequenceNumber, applicationResponseRequested, false);
	}

	/**
	 * @param source
	 *            the radio address of the sender (3 bytes)
	 * @param destination
	 *            the radio address of the receiver (3 bytes)
	 * @param applicationSequenceNumber
	 *            the application sequence number; an answer carries the number of
	 *            its request
	 * @param applicationResponseRequested
	 *            true if the receiver is asked to answer
	 * @param stayAwake
	 *            true if the receiver shall stay awake because more frames follow
	 */
	public ApplicationHeader(byte[] source, byte[] destination, byte applicationSequenceNumber,
			boolean applicationResponseRequested, boolean stayAwake) {
		super(source, destination, FrameContentType.HM_IP_APPLICATION);
		this.applicationSequenceNumber = applicationSequenceNumber;
		this.applicationResponseRequested = applicationResponseRequested;
		this.stayAwake = stayAwake;
	}

	/**
	 * @return the application sequence number
	 */
	public byte getApplicationSequencenumber() {
		return applicationSequenceNumber;
	}

	/**
	 * @return true if the receiver is asked to answer
	 */
	public boolean isApplicationResponseRequested() {
		return applicationResponseRequested;
	}

	/**
	 * @return true if the receiver shall stay awake because more frames follow
	 */
	public boolean isStayAwake() {
		return stayAwake;
	}

	@Override
	public byte[] toBytes() {
		byte[] macHeader = super.toBytes();
		byte[] header = new byte[macHeader.length + 2];
		System.arraycopy(macHeader, 0, header, 0, macHeader.length);
		header[macHeader.length] = applicationSequenceNumber;
		header[macHeader.length + 1] = (byte) ((applicationResponseRequested ? FLAG_RESPONSE_REQUESTED : 0)
				| (stayAwake ? FLAG_STAY_AWAKE : 0));
		return header;
	}

	@Override
	public String toString() {
		return "ApplicationHeader [source=" + hex(getSource()) + ", destination=" + hex(getDestination())
				+ routingString() + ", applicationSequenceNumber=" + (applicationSequenceNumber & 0xFF)
				+ ", applicationResponseRequested=" + applicationResponseRequested + ", stayAwake=" + stayAwake
				+ "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		ApplicationHeader other = (ApplicationHeader) obj;
		return applicationSequenceNumber == other.applicationSequenceNumber
				&& applicationResponseRequested == other.applicationResponseRequested && stayAwake == other.stayAwake;
	}

	@Override
	public int hashCode() {
		return (super.hashCode() * 31 + applicationSequenceNumber) * 31 + (applicationResponseRequested ? 1 : 0);
	}
}
