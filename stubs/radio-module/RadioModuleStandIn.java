// Stand-in for the HmIP radio module (coprocessor) on a serial line, the far end of the server's SerialCommDevice and HomeMaticIPTRXCommAdapter.
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers the frames of the server's HomeMaticIPTRXCommAdapter (its class javadoc describes the framing and the
 * commands) from the module's own state, on one end of a pseudo-terminal pair (see start.sh).
 * <p>
 * Usage: {@code java RadioModuleStandIn.java <pty-path> [--seed N] [--sgtin HEX24] [--bootloader-version a.b.c]
 * [--application-version a.b.c] [--application]}. Without --sgtin and the versions they are derived from the seed
 * (default 1). The module starts in its bootloader (identify "HMIP_TRX_Bl") unless --application is given; in the
 * bootloader only the common subsystem answers, everything else gets ERROR. Its network key is derived from the
 * seed until the server sets one. The encrypted network key and the routing key use this stand-in's own scheme
 * (see {@link #encryptedNetworkKey()} and {@link #routingKey(byte[])}).
 */
public class RadioModuleStandIn {

	static final byte START = (byte) 0xFD;
	static final byte RESPONSE = (byte) 0x80, EVENT = (byte) 0x81;
	static final byte ACK = 0x00, ERROR = 0x01, INVALID_INPUT = 0x03;
	static final byte COMMON = 0x00, HMIP = 0x01, LOW_LEVEL_MAC = 0x03, ROUTING = 0x0A;

	/** The stand-in's "factory" key that protects the encrypted network key (its own, shared by all stand-ins). */
	static final byte[] MODULE_KEY = sha256("radio module stand-in module key".getBytes(StandardCharsets.US_ASCII), 16);

	final byte[] sgtin;
	final int[] bootloaderVersion;
	final int[] applicationVersion;
	final Random random;
	boolean application;
	byte[] networkKey;
	int defaultIp = 0;
	long securityCounter = 0;
	final Set<String> linkPartners = new LinkedHashSet<>();
	final Set<String> multicastFilters = new LinkedHashSet<>();
	boolean routingEnabled = false;
	OutputStream out;

	RadioModuleStandIn(long seed, String sgtinHex, String bootloaderVersion, String applicationVersion,
			boolean application) {
		this.random = new Random(seed);
		byte[] derived = new byte[12];
		random.nextBytes(derived);
		System.arraycopy(HexFormat.of().parseHex("3014F711A0"), 0, derived, 0, 5);
		this.sgtin = sgtinHex != null ? HexFormat.of().parseHex(sgtinHex) : derived;
		if (sgtin.length != 12) {
			throw new IllegalArgumentException("An SGTIN has 12 bytes (24 hex digits)");
		}
		this.bootloaderVersion = bootloaderVersion != null ? parseVersion(bootloaderVersion)
				: new int[] { 1, random.nextInt(10), random.nextInt(10) };
		this.applicationVersion = applicationVersion != null ? parseVersion(applicationVersion)
				: new int[] { 4, random.nextInt(10), random.nextInt(10) };
		this.networkKey = new byte[16];
		random.nextBytes(networkKey);
		this.application = application;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java RadioModuleStandIn.java <pty-path> [--seed N] [--sgtin HEX24]"
					+ " [--bootloader-version a.b.c] [--application-version a.b.c] [--application]");
			System.exit(2);
		}
		long seed = 1;
		String sgtin = null, bootloader = null, app = null;
		boolean application = false;
		for (int i = 1; i < args.length; i++) {
			switch (args[i]) {
			case "--seed" -> seed = Long.parseLong(args[++i]);
			case "--sgtin" -> sgtin = args[++i];
			case "--bootloader-version" -> bootloader = args[++i];
			case "--application-version" -> app = args[++i];
			case "--application" -> application = true;
			default -> throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		new RadioModuleStandIn(seed, sgtin, bootloader, app, application).run(args[0]);
	}

	void run(String path) throws IOException {
		try (InputStream in = new FileInputStream(path); OutputStream o = new FileOutputStream(path)) {
			this.out = o;
			log("ready on " + path + ": SGTIN " + hex(sgtin) + ", bootloader " + version(bootloaderVersion)
					+ ", application " + version(applicationVersion) + ", running the "
					+ (application ? "application" : "bootloader"));
			Decoder decoder = new Decoder();
			byte[] data = new byte[1024];
			int read;
			while ((read = in.read(data)) >= 0) {
				for (byte[] content : decoder.decode(data, read)) {
					handle(content);
				}
			}
		} catch (IOException e) {
			log("line failed: " + e.getMessage());
		}
		log("line closed");
	}

	// ------------------------------------------------------------------ commands

	void handle(byte[] content) throws IOException {
		byte subsystem = content[0], sequence = content[1], command = content[2];
		byte[] payload = Arrays.copyOfRange(content, 3, content.length);
		log("<- subsystem " + subsystem + " seq " + (sequence & 0xFF) + " command " + hex(command) + " " + hex(payload));
		if (subsystem != COMMON && !application) {
			respond(subsystem, sequence, ERROR, null);
			return;
		}
		switch (subsystem) {
		case COMMON -> common(sequence, command, payload);
		case HMIP -> hmip(sequence, command, payload);
		case LOW_LEVEL_MAC -> lowLevelMac(sequence, command, payload);
		case ROUTING -> routing(sequence, command, payload);
		default -> respond(subsystem, sequence, ERROR, null);
		}
	}

	void common(byte seq, byte command, byte[] payload) throws IOException {
		switch (command) {
		case 0x01 -> respond(COMMON, seq, ACK, ("HMIP_TRX_" + (application ? "App" : "Bl")).getBytes(StandardCharsets.US_ASCII));
		case 0x02 -> respond(COMMON, seq, ACK, sgtin);
		case 0x03 -> respond(COMMON, seq, ACK, versionBytes(bootloaderVersion));
		case 0x04 -> respond(COMMON, seq, ACK, versionBytes(applicationVersion));
		case 0x05 -> {
			application = true;
			respond(COMMON, seq, ACK, null);
		}
		default -> respond(COMMON, seq, ERROR, null);
		}
	}

	void hmip(byte seq, byte command, byte[] payload) throws IOException {
		switch (command) {
		case 0x01 -> {
			if (check(HMIP, seq, payload, 16)) {
				networkKey = payload;
				respond(HMIP, seq, ACK, null);
			}
		}
		case 0x02 -> {
			if (check(HMIP, seq, payload, 3)) {
				defaultIp = (int) number(payload);
				respond(HMIP, seq, ACK, null);
			}
		}
		case 0x03 -> respond(HMIP, seq, ACK, bytes(defaultIp, 3));
		case 0x04 -> respond(HMIP, seq, ACK, bytes(securityCounter, 4));
		case 0x05 -> {
			if (check(HMIP, seq, payload, 4)) {
				securityCounter = number(payload);
				respond(HMIP, seq, ACK, null);
			}
		}
		case 0x06 -> respond(HMIP, seq, ACK, networkKey == null ? null : encryptedNetworkKey());
		case 0x07 -> {
			if (check(HMIP, seq, payload, 36)) {
				byte[] key = decryptNetworkKey(payload);
				if (key != null) {
					networkKey = key;
				}
				respond(HMIP, seq, key != null ? ACK : ERROR, null);
			}
		}
		case 0x08 -> {
			ByteBuffer list = ByteBuffer.allocate(3 * linkPartners.size());
			linkPartners.forEach(partner -> list.put(HexFormat.of().parseHex(partner)));
			respond(HMIP, seq, ACK, list.array());
		}
		case 0x09, 0x0A -> {
			if (check(HMIP, seq, payload, 3)) {
				if (command == 0x09) {
					linkPartners.add(hex(payload));
				} else {
					linkPartners.remove(hex(payload));
				}
				respond(HMIP, seq, ACK, null);
			}
		}
		case 0x0B -> {
			if (payload.length < 2 || payload[0] < 0 || payload[0] > 2) {
				respond(HMIP, seq, INVALID_INPUT, null);
			} else {
				transmit(HMIP, seq, Arrays.copyOfRange(payload, 1, payload.length));
			}
		}
		default -> respond(HMIP, seq, ERROR, null);
		}
	}

	void lowLevelMac(byte seq, byte command, byte[] payload) throws IOException {
		switch (command) {
		case 0x01 -> respond(LOW_LEVEL_MAC, seq, payload.length > 3 ? ACK : INVALID_INPUT, null);
		case 0x02 -> respond(LOW_LEVEL_MAC, seq, payload.length == 14 ? ACK : INVALID_INPUT, null);
		case 0x03 -> respond(LOW_LEVEL_MAC, seq, ACK, null);
		default -> respond(LOW_LEVEL_MAC, seq, ERROR, null);
		}
	}

	void routing(byte seq, byte command, byte[] payload) throws IOException {
		switch (command) {
		case 0x01 -> {
			if (check(ROUTING, seq, payload, 3)) {
				respond(ROUTING, seq, ACK, routingKey(payload));
			}
		}
		case 0x02 -> {
			if (payload.length == 0) {
				respond(ROUTING, seq, INVALID_INPUT, null);
			} else {
				transmit(ROUTING, seq, payload);
			}
		}
		case 0x03 -> {
			if (check(ROUTING, seq, payload, 3)) {
				multicastFilters.add(hex(payload));
				respond(ROUTING, seq, ACK, null);
			}
		}
		case 0x04 -> {
			if (check(ROUTING, seq, payload, 1)) {
				routingEnabled = payload[0] != 0;
				respond(ROUTING, seq, ACK, null);
			}
		}
		default -> respond(ROUTING, seq, ERROR, null);
		}
	}

	/** Sends an HmIP frame on the radio: counts the security counter on, acknowledges, then hands out the answers. */
	void transmit(byte subsystem, byte seq, byte[] frame) throws IOException {
		securityCounter = (securityCounter + 1) & 0xFFFFFFFFL;
		respond(subsystem, seq, ACK, null);
		for (byte[] answer : answerHmIPFrame(frame)) {
			byte[] event = new byte[answer.length + 1];
			event[0] = (byte) -60; // RSSI in dBm
			System.arraycopy(answer, 0, event, 1, answer.length);
			send(HMIP, (byte) 0, EVENT, event);
		}
	}

	/**
	 * HOOK for the simulated devices: the HmIP frames with which the devices answer a frame that was sent (each goes
	 * to the server as a FRAME_RECEIVED event). No device is simulated yet.
	 */
	List<byte[]> answerHmIPFrame(byte[] frame) {
		return new ArrayList<>();
	}

	// ------------------------------------------------------------------ keys (the stand-in's own scheme)

	/**
	 * OTK (8, random) | MIC NWK (4) | nonce NWK2 (4, random) | NWK2 (16) | MIC NWK2 (4), where NWK2 is the network key
	 * encrypted with AES-CTR under MODULE_KEY and the counter block OTK | nonce | 0000, MIC NWK2 the first 4 bytes of
	 * HMAC-SHA256(MODULE_KEY, nonce | NWK2) and MIC NWK those of HMAC-SHA256(MODULE_KEY, OTK | network key).
	 */
	byte[] encryptedNetworkKey() {
		byte[] otk = new byte[8], nonce = new byte[4];
		random.nextBytes(otk);
		random.nextBytes(nonce);
		byte[] encrypted = ctr(otk, nonce, networkKey);
		return ByteBuffer.allocate(36).put(otk).put(mic(otk, networkKey)).put(nonce).put(encrypted)
				.put(mic(nonce, encrypted)).array();
	}

	/** The inverse of {@link #encryptedNetworkKey()}; null if a MIC is wrong. */
	byte[] decryptNetworkKey(byte[] data) {
		byte[] otk = Arrays.copyOfRange(data, 0, 8), micNwk = Arrays.copyOfRange(data, 8, 12);
		byte[] nonce = Arrays.copyOfRange(data, 12, 16), encrypted = Arrays.copyOfRange(data, 16, 32);
		if (!Arrays.equals(mic(nonce, encrypted), Arrays.copyOfRange(data, 32, 36))) {
			return null;
		}
		byte[] key = ctr(otk, nonce, encrypted);
		return Arrays.equals(mic(otk, key), micNwk) ? key : null;
	}

	/** The routing key of a key base: AES-128-ECB under the network key of key base | 13 zero bytes. */
	byte[] routingKey(byte[] keyBase) {
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(networkKey, "AES"));
			return aes.doFinal(Arrays.copyOf(keyBase, 16));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] ctr(byte[] otk, byte[] nonce, byte[] data) {
		try {
			Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
			byte[] counter = ByteBuffer.allocate(16).put(otk).put(nonce).array();
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MODULE_KEY, "AES"), new IvParameterSpec(counter));
			return aes.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] mic(byte[] first, byte[] second) {
		try {
			Mac hmac = Mac.getInstance("HmacSHA256");
			hmac.init(new SecretKeySpec(MODULE_KEY, "HmacSHA256"));
			hmac.update(first);
			return Arrays.copyOf(hmac.doFinal(second), 4);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] sha256(byte[] data, int length) {
		try {
			return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(data), length);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ framing

	boolean check(byte subsystem, byte seq, byte[] payload, int length) throws IOException {
		if (payload.length != length) {
			respond(subsystem, seq, INVALID_INPUT, null);
			return false;
		}
		return true;
	}

	void respond(byte subsystem, byte seq, byte code, byte[] data) throws IOException {
		byte[] payload = new byte[1 + (data == null ? 0 : data.length)];
		payload[0] = code;
		if (data != null) {
			System.arraycopy(data, 0, payload, 1, data.length);
		}
		send(subsystem, seq, RESPONSE, payload);
	}

	void send(byte subsystem, byte seq, byte command, byte[] payload) throws IOException {
		byte[] frame = new byte[payload.length + 8];
		frame[0] = START;
		frame[1] = (byte) ((payload.length + 3) >> 8);
		frame[2] = (byte) (payload.length + 3);
		frame[3] = subsystem;
		frame[4] = seq;
		frame[5] = command;
		System.arraycopy(payload, 0, frame, 6, payload.length);
		int crc = crc16(frame, 1, payload.length + 5);
		frame[frame.length - 2] = (byte) (crc >> 8);
		frame[frame.length - 1] = (byte) crc;
		out.write(frame);
		out.flush();
		log("-> subsystem " + subsystem + " seq " + (seq & 0xFF) + " command " + hex(command) + " " + hex(payload));
	}

	static int crc16(byte[] data, int offset, int length) {
		int crc = 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	/** Splits the byte stream into frame contents; refuses frames with a bad length or CRC. */
	static class Decoder {
		byte[] buffer = new byte[0];

		List<byte[]> decode(byte[] data, int length) {
			byte[] joined = Arrays.copyOf(buffer, buffer.length + length);
			System.arraycopy(data, 0, joined, buffer.length, length);
			buffer = joined;
			List<byte[]> frames = new ArrayList<>();
			while (buffer.length > 0) {
				int start = 0;
				while (start < buffer.length && buffer[start] != START) {
					start++;
				}
				if (start > 0) {
					log("dropped " + start + " bytes outside a frame: " + hex(Arrays.copyOf(buffer, start)));
					buffer = Arrays.copyOfRange(buffer, start, buffer.length);
					continue;
				}
				if (buffer.length < 3) {
					break;
				}
				int contentLength = ((buffer[1] & 0xFF) << 8) | (buffer[2] & 0xFF);
				if (contentLength < 3 || contentLength > 1024) {
					log("refused frame: length " + contentLength + " out of range");
					buffer = Arrays.copyOfRange(buffer, 1, buffer.length);
					continue;
				}
				if (buffer.length < contentLength + 5) {
					break;
				}
				int crc = ((buffer[contentLength + 3] & 0xFF) << 8) | (buffer[contentLength + 4] & 0xFF);
				if (crc != crc16(buffer, 1, contentLength + 2)) {
					log("refused frame: checksum wrong: " + hex(Arrays.copyOf(buffer, contentLength + 5)));
					buffer = Arrays.copyOfRange(buffer, 1, buffer.length);
					continue;
				}
				frames.add(Arrays.copyOfRange(buffer, 3, 3 + contentLength));
				buffer = Arrays.copyOfRange(buffer, contentLength + 5, buffer.length);
			}
			return frames;
		}
	}

	// ------------------------------------------------------------------ helpers

	static int[] parseVersion(String version) {
		return Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
	}

	static byte[] versionBytes(int[] version) {
		return new byte[] { (byte) version[0], (byte) version[1], (byte) version[2] };
	}

	static String version(int[] version) {
		return version[0] + "." + version[1] + "." + version[2];
	}

	static long number(byte[] data) {
		long value = 0;
		for (byte b : data) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	static byte[] bytes(long value, int length) {
		byte[] data = new byte[length];
		for (int i = length - 1; i >= 0; i--, value >>= 8) {
			data[i] = (byte) value;
		}
		return data;
	}

	static String hex(byte... data) {
		return HexFormat.of().withUpperCase().formatHex(data);
	}

	static void log(String line) {
		System.out.println("radio-module: " + line);
		System.out.flush();
	}
}
