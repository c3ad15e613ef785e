package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HmIPAdapterMic;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Subsystem 0, common to bootloader and application: identify, SGTIN, firmware versions, start of the application,
 * factory reset.
 */
public class CommonSubsystem extends SubSystem {

	/** Subsystem number. */
	public static final byte TYPE = (byte) 0x00;

	/** Identify. No payload. ACK data: the identify string (ASCII), ending with "_Bl" in the bootloader. */
	public static final byte IDENTIFY = (byte) 0x01;

	/** Get the SGTIN. No payload. ACK data: 12 bytes. */
	public static final byte GET_SGTIN = (byte) 0x02;

	/** Get the bootloader version. No payload. ACK data: major, minor, patch. */
	public static final byte GET_BOOTLOADER_VERSION = (byte) 0x03;

	/** Get the application version. No payload. ACK data: major, minor, patch. */
	public static final byte GET_APPLICATION_VERSION = (byte) 0x04;

	/** Leave the bootloader and start the application. No payload. */
	public static final byte START_APPLICATION = (byte) 0x05;

	/** Reset the module to its factory state (network key, address, security counter, link partners). No payload. */
	public static final byte FACTORY_RESET = (byte) 0x06;

	/** Get the key exchange nonce and MIC. No payload. ACK data: nonce (4), MIC (4). */
	public static final byte GET_EXCHANGE_MIC = (byte) 0x07;

	private final Object identifySender;

	private final Set<IIdentifyEventListener> identifyListeners = new CopyOnWriteArraySet<IIdentifyEventListener>();

	/**
	 * @param identifySender
	 *            the sender given to identify listeners
	 */
	public CommonSubsystem(Object identifySender) {
		super(TYPE, "common subsystem");
		this.identifySender = identifySender;
	}

	@Override
	protected boolean parseResponseData(byte commandCode, ByteBuffer message, HMIPTRXCommAdapterResponse response,
			CommunicationData commData) {
		switch (commandCode) {
		case IDENTIFY:
			String identifyString = new String(remaining(message), StandardCharsets.US_ASCII);
			response.setResponsedata(identifyString);
			for (IIdentifyEventListener listener : identifyListeners) {
				listener.IdentifyReceived(identifySender, identifyString);
			}
			return true;
		case GET_SGTIN:
			if (message.remaining() != 12) {
				return false;
			}
			response.setResponsedata(ByteArrayUtils.getHexString(remaining(message)));
			return true;
		case GET_BOOTLOADER_VERSION:
		case GET_APPLICATION_VERSION:
			if (message.remaining() != 3) {
				return false;
			}
			response.setResponsedata((message.get() & 0xFF) + "." + (message.get() & 0xFF) + "." + (message.get() & 0xFF));
			return true;
		case GET_EXCHANGE_MIC:
			if (message.remaining() != 8) {
				return false;
			}
			byte[] data = remaining(message);
			response.setResponsedata(new HmIPAdapterMic(Arrays.copyOf(data, 4), Arrays.copyOfRange(data, 4, 8)));
			return true;
		default:
			return true;
		}
	}

	/**
	 * @param listener
	 *            gets every identify string the module tells
	 */
	public void addIdentifyReceivedListener(IIdentifyEventListener listener) {
		identifyListeners.add(listener);
	}

	/**
	 * @param listener
	 *            no longer gets identify strings
	 */
	public void removeIdentifyReceivedListener(IIdentifyEventListener listener) {
		identifyListeners.remove(listener);
	}
}
