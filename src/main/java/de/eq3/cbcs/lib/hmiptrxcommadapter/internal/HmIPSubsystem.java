package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.IFrameReceivedListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Subsystem 1, the HmIP application of the radio module: network key, own radio address ("default IP"), security
 * counter, encrypted network key, link partners, duty cycle and carrier sense, the HmIP frames sent to and received
 * from devices (also in an OTAU interval), and the inclusion accept with a device's local key.
 */
public class HmIPSubsystem extends SubSystem {

	/** Subsystem number. */
	public static final byte TYPE = (byte) 0x01;

	/** Set the network key. Payload: 16 bytes. */
	public static final byte SET_NETWORK_KEY = (byte) 0x01;

	/** Set the module's own radio address. Payload: 3 bytes. */
	public static final byte SET_DEFAULT_IP = (byte) 0x02;

	/** Get the module's own radio address. No payload. ACK data: 3 bytes. */
	public static final byte GET_DEFAULT_IP = (byte) 0x03;

	/** Get the security counter. No payload. ACK data: 4 bytes, big endian. */
	public static final byte GET_SECURITY_COUNTER = (byte) 0x04;

	/** Set the security counter. Payload: 4 bytes, big endian. */
	public static final byte SET_SECURITY_COUNTER = (byte) 0x05;

	/**
	 * Get the network key encrypted for a backup. No payload. ACK data: OTK (8), MIC NWK (4), nonce NWK2 (4),
	 * encrypted NWK2 (16), MIC NWK2 (4); or nothing if the module has no network key.
	 */
	public static final byte GET_ENCRYPTED_NETWORK_KEY = (byte) 0x06;

	/** Restore the network key from a backup. Payload: the 36 bytes of GET_ENCRYPTED_NETWORK_KEY. */
	public static final byte SET_ENCRYPTED_NETWORK_KEY = (byte) 0x07;

	/** Get the link partners. No payload. ACK data: 3 bytes per partner address. */
	public static final byte GET_LINK_PARTNER_LIST = (byte) 0x08;

	/** Add a link partner. Payload: its 3-byte address. */
	public static final byte ADD_LINK_PARTNER = (byte) 0x09;

	/** Remove a link partner. Payload: its 3-byte address. */
	public static final byte REMOVE_LINK_PARTNER = (byte) 0x0A;

	/** Send an HmIP frame. Payload: burst mode (1), frame. ACK: the frame was sent. */
	public static final byte SEND_FRAME = (byte) 0x0B;

	/** Get the duty cycle: the share of the hourly send budget used. No payload. ACK data: percent (1). */
	public static final byte GET_DUTY_CYCLE = (byte) 0x0C;

	/** Get the carrier sense level: the share of the last hour the channel was busy. No payload. ACK data: percent (1). */
	public static final byte GET_CARRIER_SENSE = (byte) 0x0D;

	/**
	 * Send an HmIP frame in the OTAU interval. Payload: burst mode (1), 1 to start a new interval or 0 to go on in the
	 * running one (1), frame. ERROR if no interval runs and none is started.
	 */
	public static final byte SEND_FRAME_ON_OTAU_INTERVAL = (byte) 0x0E;

	/** End the OTAU interval. No payload. */
	public static final byte CANCEL_OTAU_INTERVAL = (byte) 0x0F;

	/**
	 * Send the inclusion accept for a device with its local key: the module encrypts its network key with the key.
	 * Payload: new address (3), new MAC sequence number (4), local key (16), the device's inclusion request frame.
	 */
	public static final byte SEND_INCLUSION_ACCEPT_WITH_LOCAL_KEY = (byte) 0x10;

	/** Event: an HmIP frame was received. Payload: RSSI (1, signed dBm), frame. */
	public static final byte FRAME_RECEIVED = (byte) 0x81;

	private static final int ENCRYPTED_NETWORK_KEY_LENGTH = 36;

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HmIPSubsystem.class);

	private final Set<IFrameReceivedListener> frameListeners = new CopyOnWriteArraySet<IFrameReceivedListener>();

	/**
	 * Creates the subsystem.
	 */
	public HmIPSubsystem() {
		super(TYPE, "HmIP subsystem");
	}

	@Override
	protected void handleEvent(byte command, ByteBuffer message, CommunicationData commData) {
		if (command != FRAME_RECEIVED) {
			super.handleEvent(command, message, commData);
			return;
		}
		int rssi = message.get();
		byte[] frame = remaining(message);
		long timestamp = System.currentTimeMillis();
		logger.trace("AP {}: HmIP frame received, rssi {}: {}", commData.getAccessPointId(), rssi,
				ByteArrayUtils.getHexString(frame));
		for (IFrameReceivedListener listener : frameListeners) {
			try {
				listener.frameReceived(commData.getAccessPointId(), frame, timestamp, rssi);
			} catch (RuntimeException e) {
				logger.error("Frame listener failed", e);
			}
		}
	}

	@Override
	protected boolean parseResponseData(byte commandCode, ByteBuffer message, HMIPTRXCommAdapterResponse response,
			CommunicationData commData) {
		switch (commandCode) {
		case GET_DEFAULT_IP:
			if (message.remaining() != 3) {
				return false;
			}
			response.setResponsedata(Integer.valueOf(((message.get() & 0xFF) << 16) | ((message.get() & 0xFF) << 8)
					| (message.get() & 0xFF)));
			return true;
		case GET_SECURITY_COUNTER:
			if (message.remaining() != 4) {
				return false;
			}
			response.setResponsedata(Long.valueOf(message.getInt() & 0xFFFFFFFFL));
			return true;
		case GET_ENCRYPTED_NETWORK_KEY:
			if (!message.hasRemaining()) {
				response.setResponsedata(null);
				return true;
			}
			if (message.remaining() != ENCRYPTED_NETWORK_KEY_LENGTH) {
				return false;
			}
			byte[] data = remaining(message);
			response.setResponsedata(new EncryptedNetworkKey(Arrays.copyOfRange(data, 0, 8),
					Arrays.copyOfRange(data, 8, 12), Arrays.copyOfRange(data, 12, 16), Arrays.copyOfRange(data, 16, 32),
					Arrays.copyOfRange(data, 32, 36)));
			return true;
		case GET_DUTY_CYCLE:
		case GET_CARRIER_SENSE:
			if (message.remaining() != 1) {
				return false;
			}
			response.setResponsedata(Integer.valueOf(message.get() & 0xFF));
			return true;
		case GET_LINK_PARTNER_LIST:
			if (message.remaining() % 3 != 0) {
				return false;
			}
			byte[][] partners = new byte[message.remaining() / 3][3];
			for (byte[] partner : partners) {
				message.get(partner);
			}
			response.setResponsedata(partners);
			return true;
		default:
			return true;
		}
	}

	/**
	 * Builds the payload of SET_ENCRYPTED_NETWORK_KEY.
	 *
	 * @param key
	 *            the encrypted network key
	 * @return its 36 bytes
	 * @throws IllegalArgumentException
	 *             if a part has the wrong length
	 */
	public static byte[] encode(EncryptedNetworkKey key) {
		ByteBuffer buffer = ByteBuffer.allocate(ENCRYPTED_NETWORK_KEY_LENGTH);
		buffer.put(checkLength(key.getOtk(), 8, "OTK")).put(checkLength(key.getMicNwk(), 4, "MIC NWK"))
				.put(checkLength(key.getNonceNwk2(), 4, "nonce NWK2")).put(checkLength(key.getEncNwk2(), 16, "NWK2"))
				.put(checkLength(key.getMicNwk2(), 4, "MIC NWK2"));
		return buffer.array();
	}

	private static byte[] checkLength(byte[] data, int length, String name) {
		if (data == null || data.length != length) {
			throw new IllegalArgumentException(name + " must have " + length + " bytes");
		}
		return data;
	}

	/**
	 * @param listener
	 *            gets every HmIP frame the module receives
	 */
	public void addFrameReceivedListener(IFrameReceivedListener listener) {
		frameListeners.add(listener);
	}

	/**
	 * @param listener
	 *            no longer gets frames
	 */
	public void removeFrameReceivedListener(IFrameReceivedListener listener) {
		frameListeners.remove(listener);
	}
}
