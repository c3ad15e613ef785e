package de.eq3.cbcs.protocol.hmip.application.otau;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.core.ByteArrayUtils;

/**
 * A frame of an over-the-air firmware update (OTAU). Payload: the OTAU data. The
 * listener mode says how the frame is sent; it is not part of the frame (a
 * parsed frame has PERMANENT_LISTENER).
 * <p>
 * <b>OTAU data</b> (this project's own; numbers big-endian) of an image sent in
 * n blocks by the firmware update subsystem:
 *
 * <pre>
 * block       [block number (2)][n (2)][the next bytes of the image]
 *             numbers 0 to n - 1 in order, no answer requested
 * last frame  [n (2)][n (2)][version (3): major, minor, patch], answer requested
 * answer      [version (3)]: the firmware the device runs now
 * </pre>
 *
 * A device that has received the blocks 0 to n - 1 in order, each once,
 * installs the image, restarts with the version that the last frame names and
 * answers it with an OTAU frame (same application sequence number) naming that
 * version; else it answers ANSWER NACK.
 */
public class OTAUFrame implements IHomeMaticIPFrame {

	private final ApplicationHeader header;
	private final ListenerMode listenerMode;
	private final byte[] data;

	/**
	 * @param header
	 *            the header
	 * @param listenerMode
	 *            the listener mode of the receiver(s), which says how the frame
	 *            is sent
	 * @param data
	 *            the OTAU data
	 */
	public OTAUFrame(ApplicationHeader header, ListenerMode listenerMode, byte[] data) {
		this.header = header;
		this.listenerMode = listenerMode == null ? ListenerMode.PERMANENT_LISTENER : listenerMode;
		this.data = data == null ? new byte[0] : data.clone();
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_APP_OTAU;
	}

	@Override
	public ApplicationHeader getHeader() {
		return header;
	}

	/**
	 * @return the listener mode of the receiver(s), which says how the frame is
	 *         sent
	 */
	public ListenerMode getListenerMode() {
		return listenerMode;
	}

	@Override
	public byte[] getPayload() {
		return data.clone();
	}

	/**
	 * @param header
	 *            the parsed header
	 * @param payload
	 *            the payload
	 * @return the frame
	 */
	public static OTAUFrame parse(ApplicationHeader header, byte[] payload) {
		return new OTAUFrame(header, ListenerMode.PERMANENT_LISTENER, payload);
	}

	@Override
	public String toString() {
		return "OTAUFrame [" + header + ", listenerMode=" + listenerMode + ", data="
				+ ByteArrayUtils.getHexString(data) + "]";
	}
}
