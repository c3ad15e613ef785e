// Stand-in for the eQ-3 key server that the server's KeyServerOperation asks to re-encrypt the network key for a joining device.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers a POST (any path) with a flat JSON object (apId, apNonce, jdSgtin, jdNonce, jdMic, encNWK, nwkMIC, fwVersion,
 * ksVersion, optional jdKey; byte fields in hex): checks the device's MIC under its key (jdKey, else
 * {@link #deviceKey(byte[])}), decrypts the network key, still under the one time key, with the access point's key
 * (ksVersion 1: CCM style with the nonce apNonce, checking nwkMIC; 0: XOR with AES-ECB of the 16-byte apNonce) and
 * answers it encrypted for the device ({"jdEncNWK", "jdEncNWKMIC", "nonceKS"}). Refusals get 403, malformed input 400,
 * both with {"error"}. The CCM nonces (jdNonce, apNonce with ksVersion 1, nonceKS) have 4 bytes, which follow the
 * last 9 bytes of the SGTIN, or 13 bytes, used as they are (remote access points); nonceKS has the length of jdNonce.
 * A 4-byte apNonce follows jdSgtin's bytes, or, if nwkMIC is wrong that way, those of apId: an access point exchange,
 * where jdSgtin is the new radio module and the rest is the old module's backed-up network key (the radio module
 * stand-in's GET_ENCRYPTED_NETWORK_KEY, which ValidateHmIPBackup sends as ksVersion 1: OTK MIC and OTK stay behind,
 * nonce NWK2 is apNonce, NWK2 encNWK, MIC NWK2 nwkMIC).
 * <p>
 * Usage: {@code java KeyServerStandIn.java --port N --ap-key ID=HEX32 [--ap-key ...]} where ID is an access point id
 * (24 hex digits) or {@code *} for any access point. Listens on 127.0.0.1 (port 0: any free port).
 */
public class KeyServerStandIn {

	static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))");
	final Map<String, byte[]> apKeys = new HashMap<>();
	final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		KeyServerStandIn keyServer = new KeyServerStandIn();
		int port = -1;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port") && args[i + 1].matches("\\d+")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--ap-key") && args[i + 1].matches("(\\*|[0-9A-Fa-f]{24})=[0-9A-Fa-f]{32}")) {
				keyServer.apKeys.put(args[i + 1].substring(0, args[i + 1].indexOf('=')).toUpperCase(),
						HexFormat.of().parseHex(args[i + 1].substring(args[i + 1].indexOf('=') + 1)));
			} else {
				port = -1;
				break;
			}
		}
		if (port < 0 || keyServer.apKeys.isEmpty() || args.length % 2 != 0) {
			System.err.println("usage: java KeyServerStandIn.java --port N --ap-key ID=HEX32 [--ap-key ...]");
			System.exit(2);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", keyServer::exchange);
		server.start();
		System.out.println("key server stand-in ready on port " + server.getAddress().getPort());
		System.out.flush();
	}

	void exchange(HttpExchange exchange) throws IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String answer;
		try {
			if (!exchange.getRequestMethod().equals("POST") || !request.trim().matches("(?s)\\{.*\\}")) {
				throw new IllegalArgumentException("a POST with a JSON object is expected");
			}
			Map<String, String> fields = new HashMap<>();
			for (Matcher m = FIELD.matcher(request); m.find();) {
				fields.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
			}
			answer = answer(fields);
		} catch (SecurityException e) {
			status = 403;
			answer = "{\"error\":\"" + e.getMessage() + "\"}";
		} catch (RuntimeException | GeneralSecurityException e) {
			status = 400;
			answer = "{\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
		}
		System.out.println("key server stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
				+ request.replaceAll("\\s+", " ").trim() + " -> " + status + " " + answer);
		System.out.flush();
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The answer JSON; throws SecurityException for a refusal, IllegalArgumentException for malformed input. */
	String answer(Map<String, String> f) throws GeneralSecurityException {
		int ksVersion = Integer.parseInt(field(f, "ksVersion", "\\d+"));
		if (ksVersion > 1) {
			throw new IllegalArgumentException("ksVersion must be 0 or 1");
		}
		byte[] sgtin = hex(f, "jdSgtin", 12), jdNonce = nonceField(f, "jdNonce"), jdMic = hex(f, "jdMic", 4);
		byte[] apNonce = ksVersion == 0 ? hex(f, "apNonce", 16) : nonceField(f, "apNonce");
		byte[] nwkMic = ksVersion == 0 ? null : hex(f, "nwkMIC", 4);
		byte[] encNwk = HexFormat.of().parseHex(field(f, "encNWK", ksVersion == 0 ? "([0-9A-Fa-f]{2}){1,16}" : ".*"));
		byte[] jdKey = f.containsKey("jdKey") ? hex(f, "jdKey", 16) : deviceKey(sgtin);
		String apId = field(f, "apId", ".*").toUpperCase();
		byte[] apKey = apKeys.getOrDefault(apId, apKeys.get("*"));
		if (apKey == null) {
			throw new SecurityException("unknown access point");
		}
		if (!MessageDigest.isEqual(jdMic, mic(jdKey, sgtin, nonce(sgtin, jdNonce)))) {
			throw new SecurityException("device MIC");
		}
		// ksVersion 0: XOR with AES-ECB(apKey, apNonce), the first key stream block of CTR with counter block apNonce
		byte[] otkEncNwk = ksVersion == 1 ? open(apKey, encNwk, nwkMic, nonce(sgtin, apNonce))
				: aes("CTR", apKey, encNwk, apNonce);
		if (otkEncNwk == null && apId.matches("[0-9A-F]{24}")) { // an access point exchange
			otkEncNwk = open(apKey, encNwk, nwkMic, nonce(HexFormat.of().parseHex(apId), apNonce));
		}
		if (otkEncNwk == null) {
			throw new SecurityException("access point MIC");
		}
		byte[] nonceKs = new byte[jdNonce.length];
		random.nextBytes(nonceKs);
		byte[] m = nonce(sgtin, nonceKs);
		HexFormat h = HexFormat.of().withUpperCase();
		return "{\"jdEncNWK\":\"" + h.formatHex(ctr(jdKey, otkEncNwk, m)) + "\",\"jdEncNWKMIC\":\""
				+ h.formatHex(mic(jdKey, otkEncNwk, m)) + "\",\"nonceKS\":\"" + h.formatHex(nonceKs) + "\"}";
	}

	/** A field that must be there and match the pattern. */
	static String field(Map<String, String> fields, String name, String pattern) {
		if (fields.get(name) == null || !fields.get(name).matches(pattern)) {
			throw new IllegalArgumentException(fields.get(name) == null ? "missing " + name : "bad " + name);
		}
		return fields.get(name);
	}

	/** A hex field of the given length in bytes. */
	static byte[] hex(Map<String, String> fields, String name, int length) {
		return HexFormat.of().parseHex(field(fields, name, "([0-9A-Fa-f]{2}){" + length + "}"));
	}

	/** A hex nonce field of 4 or 13 bytes. */
	static byte[] nonceField(Map<String, String> fields, String name) {
		return HexFormat.of().parseHex(field(fields, name, "[0-9A-Fa-f]{8}|[0-9A-Fa-f]{26}"));
	}

	// ------------------------------------------------------------------ AES-128 in CCM style (no associated data)

	/** The "factory" key of a device: SHA-256 of "stand-in device key" and the SGTIN, first 16 bytes. */
	static byte[] deviceKey(byte[] sgtin) throws GeneralSecurityException {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update("stand-in device key".getBytes(StandardCharsets.US_ASCII));
		return Arrays.copyOf(sha.digest(sgtin), 16);
	}

	/** A 13-byte nonce as it is; else the last 9 bytes of the SGTIN, then the 4-byte nonce. */
	static byte[] nonce(byte[] sgtin, byte[] n) {
		return n.length == 13 ? n : ByteBuffer.allocate(13).put(sgtin, 3, 9).put(n).array();
	}

	static byte[] ctr(byte[] key, byte[] data, byte[] nonce) throws GeneralSecurityException {
		return aes("CTR", key, data, ByteBuffer.allocate(16).put((byte) 1).put(nonce).putShort((short) 1).array());
	}

	/** The data decrypted, null if the MIC is wrong. */
	static byte[] open(byte[] key, byte[] data, byte[] mic, byte[] nonce) throws GeneralSecurityException {
		byte[] plain = ctr(key, data, nonce);
		return MessageDigest.isEqual(mic, mic(key, plain, nonce)) ? plain : null;
	}

	/** CBC-MAC over B0 (flags 0x09, nonce, length) and the zero-padded data, XOR the key stream of counter 0. */
	static byte[] mic(byte[] key, byte[] data, byte[] nonce) throws GeneralSecurityException {
		byte[] x = aes("CBC", key, ByteBuffer.allocate(16 + (data.length + 15) / 16 * 16).put((byte) 0x09).put(nonce)
				.putShort((short) data.length).put(data).array(), new byte[16]);
		byte[] s0 = aes("ECB", key, ByteBuffer.allocate(16).put((byte) 1).put(nonce).array(), null);
		byte[] mic = new byte[4];
		for (int i = 0; i < 4; i++) {
			mic[i] = (byte) (x[x.length - 16 + i] ^ s0[i]);
		}
		return mic;
	}

	static byte[] aes(String mode, byte[] key, byte[] data, byte[] iv) throws GeneralSecurityException {
		Cipher aes = Cipher.getInstance("AES/" + mode + "/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), iv == null ? null : new IvParameterSpec(iv));
		return aes.doFinal(data);
	}
}
