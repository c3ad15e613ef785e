// Stand-in for the HmIP radio module (coprocessor) on a serial line, the far end of the server's SerialCommDevice and HomeMaticIPTRXCommAdapter, or behind a WebSocket as a remote access point (HAP), optionally configured over UDP as a LAN access point.
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers the frames of the server's HomeMaticIPTRXCommAdapter (its class javadoc describes the framing and the
 * commands) from the module's own state, on one end of a pseudo-terminal pair (see start.sh).
 * <p>
 * Usage: {@code java RadioModuleStandIn.java <pty-path>|<ws-url> [--seed N] [--sgtin HEX24]
 * [--bootloader-version a.b.c] [--application-version a.b.c] [--application] [--device HEX6]...
 * [--including-device SGTIN24]... [--hap-key HEX32] [--silent]}, or as a LAN access point
 * {@code java RadioModuleStandIn.java [<ws-url>] --lan PORT [--passphrase TEXT] [--router UDPPORT] [--master HOST:PORT]
 * [--network-key HEX32] [options as above]}. Without --sgtin
 * and the versions they are derived from the seed (default 1). With a ws:// URL instead of the pty path the module is
 * a remote access point (HAP) that connects to the URL: see {@link HapLink} (--hap-key, --silent). With --lan it is a
 * LAN access point (HmIP-HAP) that connects nowhere at first but answers the server's LAN device protocol on UDP
 * 127.0.0.1:PORT, and connects as a HAP to its configured crRFD_URL when rebooted: see {@link LanDevice} (a ws:// URL
 * given as well is its initial crRFD_URL, connected at once). As a HAP it answers the configuration commands 's', "d*"
 * and 'D' (see {@link HapLink#configure}); a LAN access point that is configured with router_mode 1 becomes a LAN router
 * (see {@link #routerPort}) once the server ends the connection. The module starts in its bootloader (identify
 * "HMIP_TRX_Bl") unless --application is given; in the bootloader only the common subsystem answers, everything else
 * gets ERROR. Its network key is derived from the seed until the server sets one. The encrypted network key (the
 * server's backup of it) is made as the key server stand-in decrypts an access point's, under the access point key
 * {@link #AP_KEY} (see {@link #encryptedNetworkKey()}); the routing key, the connection data for a LAN router and the
 * inclusion accept with a local key use this stand-in's own scheme (see {@link #routingKey(byte[])},
 * {@link #connectionData(byte[])} and {@link #inclusionAccept(byte[])}).
 * <p>
 * Behind the module the stand-in simulates HmIP-PSM switch actuators (device type 262), one per --device address, or
 * one at an address derived from the seed (only if neither --device nor --including-device is given): see
 * {@link SwitchActuator}: it switches, keeps its parameter lists and links, reports its status, service data
 * (DUTY_CYCLE_LEVEL), link partners and routing table, and confirms its exclusion, after which it is gone (see
 * {@link SwitchActuator#manage}). Each --including-device SGTIN is a device that asks to be included until it is: see
 * {@link IncludingDevice}. A frame sent to another address gets no answer. Network routing (subsystem 0x0A): while
 * routing is enabled, a SEND_FRAME to an address that none of its simulated devices has (one behind a LAN router) is
 * acknowledged and handed out as a routing event (0x0A, event 0x81, payload the HmIP frame) instead of being answered; a
 * SEND_ROUTING_PROTOCOL_FRAME (a frame from a LAN router) to the module's own address comes back as FRAME_RECEIVED,
 * to any other address it is sent on the radio. The duty cycle is the share of the hourly
 * send budget (1 % of an hour) that the frames sent in the last hour took on air (10 kbit/s, plus 360 ms wake-up
 * per burst, three for a triple burst); the carrier sense level is the share of the last minute that the frames sent
 * and received took.
 */
public class RadioModuleStandIn {

	static final byte START = (byte) 0xFD;
	static final byte RESPONSE = (byte) 0x80, EVENT = (byte) 0x81;
	static final byte ACK = 0x00, ERROR = 0x01, INVALID_INPUT = 0x03;
	static final byte COMMON = 0x00, HMIP = 0x01, LOW_LEVEL_MAC = 0x03, ROUTING = 0x0A;

	/** The module's access point key, the server's KeyServerWorker.DUMMY_AP_MASTER_KEY, as the key server knows it. */
	static final byte[] AP_KEY = HexFormat.of().parseHex("A53C710E9B42D8165FE3278AC46930BD");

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
	boolean otauInterval = false;
	final byte[] factoryNetworkKey;
	final Map<String, SwitchActuator> devices = new LinkedHashMap<>();
	/** The devices that ask to be included, by their temporary address. */
	final Map<String, IncludingDevice> including = new LinkedHashMap<>();
	/** Frames on air: sent (true) or received (false), end time and air time in ms. */
	final List<long[]> airTime = new ArrayList<>();
	OutputStream out;
	/** The HAP configuration (router_mode, cr_rfd_address, cu_SNr_or_SGTIN: see {@link HapLink#PARAMETERS}). */
	final byte[] configuration = new byte[28];
	/**
	 * With --lan: once its configuration sets router_mode 1 and the server ends the HAP connection, the module is a LAN
	 * router at address "B" and the last 5 digits of its SGTIN, on UDP --router (default 43440, where the server's
	 * multicast target points) to --master (default the crRFD_URL's host, port 43438) with the --network-key.
	 */
	int routerPort = 43440;
	String routerMaster;
	byte[] routerKey;
	/** The LAN router that the module is, else null. */
	volatile LanRouter router;
	/** The WebSocket link in HAP mode, else null. */
	volatile HapLink hap;
	Timer inclusionTimer;

	RadioModuleStandIn(long seed, String sgtinHex, String bootloaderVersion, String applicationVersion,
			boolean application, List<String> deviceAddresses, List<String> includingSgtins) {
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
		this.factoryNetworkKey = networkKey.clone();
		this.application = application;
		for (String address : deviceAddresses.isEmpty() && includingSgtins.isEmpty()
				? List.of(String.format("%06X", random.nextInt(0x1000000))) : deviceAddresses) {
			devices.put(address.toUpperCase(), new SwitchActuator(HexFormat.of().parseHex(address)));
		}
		for (String sgtin : includingSgtins) {
			IncludingDevice device = new IncludingDevice(HexFormat.of().parseHex(sgtin));
			including.put(hex(device.address), device);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			usage();
		}
		long seed = 1;
		String sgtin = null, bootloader = null, app = null, hapKey = null, passphrase = LanDevice.DEFAULT_PASSPHRASE;
		String line = args[0].startsWith("--") ? null : args[0];
		Integer lanPort = null, routerPort = null;
		String master = null, routerKey = "01020304010203040102030401020304";
		boolean application = false, silent = false;
		List<String> deviceAddresses = new ArrayList<>(), includingSgtins = new ArrayList<>();
		for (int i = line == null ? 0 : 1; i < args.length; i++) {
			switch (args[i]) {
			case "--lan" -> lanPort = Integer.parseInt(args[++i]);
			case "--router" -> routerPort = Integer.parseInt(args[++i]);
			case "--master" -> master = args[++i];
			case "--network-key" -> {
				if (!(routerKey = args[++i]).matches("[0-9A-Fa-f]{32}")) {
					throw new IllegalArgumentException("A network key has 32 hex digits: " + args[i]);
				}
			}
			case "--passphrase" -> passphrase = args[++i];
			case "--seed" -> seed = Long.parseLong(args[++i]);
			case "--sgtin" -> sgtin = args[++i];
			case "--bootloader-version" -> bootloader = args[++i];
			case "--application-version" -> app = args[++i];
			case "--application" -> application = true;
			case "--device" -> {
				if (!args[++i].matches("[0-9A-Fa-f]{6}")) {
					throw new IllegalArgumentException("A device address has 6 hex digits: " + args[i]);
				}
				deviceAddresses.add(args[i]);
			}
			case "--including-device" -> {
				if (!args[++i].matches("[0-9A-Fa-f]{24}")) {
					throw new IllegalArgumentException("An SGTIN has 24 hex digits: " + args[i]);
				}
				includingSgtins.add(args[i]);
			}
			case "--hap-key" -> {
				if (!(hapKey = args[++i]).matches("[0-9A-Fa-f]{32}")) {
					throw new IllegalArgumentException("A HAP key has 32 hex digits: " + args[i]);
				}
			}
			case "--silent" -> silent = true;
			default -> throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		if (line == null && lanPort == null || line != null && lanPort != null && !line.matches("wss?://.*")) {
			usage();
		}
		RadioModuleStandIn module = new RadioModuleStandIn(seed, sgtin, bootloader, app, application, deviceAddresses,
				includingSgtins);
		module.routerKey = HexFormat.of().parseHex(routerKey);
		module.routerMaster = master;
		if (routerPort != null) {
			module.routerPort = routerPort;
		}
		byte[] key = hapKey != null ? HexFormat.of().parseHex(hapKey) : deviceKey(module.sgtin);
		if (lanPort != null) {
			module.new LanDevice(lanPort, passphrase, line, key, silent).run();
		} else if (line.matches("wss?://.*")) {
			module.runHap(line, key, silent);
		} else {
			module.run(line);
		}
	}

	static void usage() {
		System.err.println("usage: java RadioModuleStandIn.java <pty-path>|<ws-url> [--seed N] [--sgtin HEX24]"
				+ " [--bootloader-version a.b.c] [--application-version a.b.c] [--application] [--device HEX6]..."
				+ " [--including-device SGTIN24]... [--hap-key HEX32] [--silent]\n"
				+ "   or: java RadioModuleStandIn.java [<ws-url>] --lan PORT [--passphrase TEXT] [--router UDPPORT]"
				+ " [--master HOST:PORT] [--network-key HEX32] [options as above]");
		System.exit(2);
	}

	void run(String path) throws IOException {
		try (InputStream in = new FileInputStream(path); OutputStream o = new FileOutputStream(path)) {
			this.out = o;
			start(path);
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

	/** Logs the module's state and starts the inclusion requests, once the line is open. */
	void start(String line) {
		log("ready on " + line + ": SGTIN " + hex(sgtin) + ", bootloader " + version(bootloaderVersion)
				+ ", application " + version(applicationVersion) + ", running the "
				+ (application ? "application" : "bootloader"));
		devices.keySet().forEach(address -> log("simulating HmIP-PSM (device type 262) at " + address));
		including.forEach((address, device) -> log("simulating HmIP-PSM " + hex(device.sgtin)
				+ " (device type 262) that asks to be included, temporary address " + address));
		if (!including.isEmpty() && inclusionTimer == null) {
			inclusionTimer = new Timer("inclusion requests", true);
			inclusionTimer.schedule(new TimerTask() {
				public void run() {
					requestInclusion();
				}
			}, 2000, 5000);
		}
	}

	/** Runs as a remote access point that connects to url/SGTIN, until the WebSocket closes. */
	void runHap(String url, byte[] key, boolean silent) {
		HapLink link = hap = new HapLink(url.replaceAll("/+$", "") + "/" + hex(sgtin), key, silent);
		try {
			HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(link.uri), link).join();
			link.closed.join();
		} catch (CompletionException | IllegalArgumentException e) {
			log("line failed: " + (e.getCause() != null ? e.getCause() : e));
		}
		log("line closed");
	}

	// ------------------------------------------------------------------ commands

	synchronized void handle(byte[] content) throws IOException {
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
		case 0x06 -> {
			networkKey = factoryNetworkKey.clone();
			defaultIp = 0;
			securityCounter = 0;
			linkPartners.clear();
			multicastFilters.clear();
			routingEnabled = false;
			otauInterval = false;
			log("factory reset");
			respond(COMMON, seq, ACK, null);
		}
		case 0x07 -> { // GET_EXCHANGE_MIC: a nonce and the MIC of the SGTIN under the module's own key
			byte[] nonce = new byte[4];
			random.nextBytes(nonce);
			respond(COMMON, seq, ACK, ByteBuffer.allocate(8).put(nonce)
					.put(ccmMic(deviceKey(sgtin), sgtin, ccmNonce(sgtin, nonce))).array());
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
				transmit(HMIP, seq, Arrays.copyOfRange(payload, 1, payload.length), payload[0]);
			}
		}
		case 0x0C -> respond(HMIP, seq, ACK, new byte[] { (byte) dutyCycle() });
		case 0x0D -> respond(HMIP, seq, ACK, new byte[] { (byte) carrierSense() });
		case 0x0E -> {
			if (payload.length < 3 || payload[0] < 0 || payload[0] > 2 || payload[1] < 0 || payload[1] > 1) {
				respond(HMIP, seq, INVALID_INPUT, null);
			} else if (payload[1] == 0 && !otauInterval) {
				respond(HMIP, seq, ERROR, null); // no OTAU interval runs
			} else {
				otauInterval = true;
				transmit(HMIP, seq, Arrays.copyOfRange(payload, 2, payload.length), payload[0]);
			}
		}
		case 0x0F -> {
			otauInterval = false;
			respond(HMIP, seq, ACK, null);
		}
		case 0x10 -> {
			byte[] accept = inclusionAccept(payload);
			if (accept == null) {
				respond(HMIP, seq, INVALID_INPUT, null);
			} else {
				transmit(HMIP, seq, accept, (byte) 0);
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
			if (payload.length < 7) {
				respond(ROUTING, seq, INVALID_INPUT, null);
			} else if (hex(destination(payload)).equals(hex(bytes(defaultIp, 3)))
					|| hex(Arrays.copyOfRange(payload, 4, 7)).equals(hex(bytes(defaultIp, 3)))) {
				respond(ROUTING, seq, ACK, null);
				receive(payload); // a device's frame from a LAN router, to the module itself
			} else {
				transmit(ROUTING, seq, payload, (byte) 0);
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
		case 0x05 -> {
			byte[] data = connectionData(payload);
			respond(ROUTING, seq, data == null ? INVALID_INPUT : ACK, data);
		}
		default -> respond(ROUTING, seq, ERROR, null);
		}
	}

	/**
	 * Sends an HmIP frame on the radio: counts the security counter on, acknowledges, then hands out the answers of
	 * the simulated devices.
	 */
	void transmit(byte subsystem, byte seq, byte[] frame, byte burstMode) throws IOException {
		securityCounter = (securityCounter + 1) & 0xFFFFFFFFL;
		onAir(true, frame.length, burstMode);
		respond(subsystem, seq, ACK, null);
		String to = frame.length >= 7 ? hex(destination(frame)) : null;
		if (subsystem == HMIP && routingEnabled && to != null && !devices.containsKey(to) && !including.containsKey(to)) {
			log("routing the frame to " + to + " behind a LAN router");
			byte[] routed = frame.clone(); // on air the module's own address replaces the source 000000
			if (Arrays.equals(Arrays.copyOfRange(frame, 1, 4), new byte[3])) {
				System.arraycopy(bytes(defaultIp, 3), 0, routed, 1, 3);
			}
			send(ROUTING, (byte) 0, EVENT, routed);
			return;
		}
		for (byte[] answer : answerHmIPFrame(frame)) {
			receive(answer);
		}
	}

	/** The final receiver of an HmIP frame: its IP destination if it is routed, else its destination. */
	static byte[] destination(byte[] frame) {
		int offset = ((frame[0] >> 4) & 0x03) != 0 && frame.length >= 13 ? 10 : 4;
		return Arrays.copyOfRange(frame, offset, offset + 3);
	}

	/** Hands a frame received on the radio to the server as a FRAME_RECEIVED event. */
	void receive(byte[] frame) throws IOException {
		onAir(false, frame.length, 0);
		byte[] event = new byte[frame.length + 1];
		event[0] = (byte) -60; // RSSI in dBm
		System.arraycopy(frame, 0, event, 1, frame.length);
		send(HMIP, (byte) 0, EVENT, event);
	}

	/** Sends the inclusion requests of the devices not yet included while the module runs its application. */
	synchronized void requestInclusion() {
		try {
			for (IncludingDevice device : application ? List.copyOf(including.values()) : List.<IncludingDevice> of()) {
				log("inclusion request of " + hex(device.sgtin) + " from " + hex(device.address));
				if (router != null) {
					router.route(device.request(), Arrays.copyOfRange(configuration, 1, 4));
				} else {
					receive(device.request());
				}
			}
		} catch (IOException e) {
			log("inclusion request failed: " + e.getMessage());
		}
	}

	/**
	 * Notes a frame on air: 8 bytes preamble and sync, the frame, 2 bytes CRC at 10 kbit/s, and 360 ms wake-up for a
	 * burst (burst mode 1), three times that for a triple burst (2).
	 */
	void onAir(boolean sent, int length, int burstMode) {
		long now = System.currentTimeMillis();
		airTime.removeIf(entry -> entry[1] < now - 3_600_000L);
		airTime.add(new long[] { sent ? 1 : 0, now, (length + 10) * 8 / 10 + new long[] { 0, 360, 1080 }[burstMode] });
	}

	/** The share of the hourly send budget (36 s) that the frames sent in the last hour took, in percent. */
	int dutyCycle() {
		long now = System.currentTimeMillis();
		long used = airTime.stream().filter(e -> e[0] == 1 && e[1] >= now - 3_600_000L).mapToLong(e -> e[2]).sum();
		return (int) Math.min(100, Math.round(used * 100.0 / 36_000));
	}

	/** The share of the last minute that frames (sent and received) took on air, in percent. */
	int carrierSense() {
		long now = System.currentTimeMillis();
		long busy = airTime.stream().filter(e -> e[1] >= now - 60_000L).mapToLong(e -> e[2]).sum();
		return (int) Math.min(100, Math.round(busy * 100.0 / 60_000));
	}

	/**
	 * The HmIP frames with which the simulated devices answer a frame that was sent (each goes to the server as a
	 * FRAME_RECEIVED event): an application frame to a simulated device, with "response requested" set, gets the
	 * device's answer with the same application sequence number, sent to the frame's source (the module's own
	 * address when the source is 000000); a network or route management frame to a simulated device is answered as
	 * {@link SwitchActuator#manage} says; a DEVICE_INCLUSION_ACCEPT to the temporary address of an including device
	 * is answered by it (see {@link IncludingDevice#accept}). Frames to other addresses get none.
	 */
	List<byte[]> answerHmIPFrame(byte[] frame) {
		List<byte[]> answers = new ArrayList<>();
		boolean routed = frame.length > 0 && ((frame[0] >> 4) & 0x03) != 0;
		int offset = routed ? 13 : 7;
		if (frame.length < offset + ((frame[0] & 0x0F) == 0x03 ? 3 : 1)) {
			log("frame too short for an answer: " + hex(frame));
			return answers;
		}
		byte[] source = Arrays.copyOfRange(frame, routed ? 7 : 1, routed ? 10 : 4);
		byte[] destination = Arrays.copyOfRange(frame, routed ? 10 : 4, routed ? 13 : 7);
		IncludingDevice joining = including.get(hex(destination));
		if (joining != null && (frame[0] & 0x0F) == 0x01 && frame[offset] == 0x02) {
			byte[] confirmation = joining.accept(source, Arrays.copyOfRange(frame, offset + 1, frame.length));
			if (confirmation != null) {
				answers.add(confirmation);
			}
			return answers;
		}
		SwitchActuator device = devices.get(hex(destination));
		if (device == null) {
			log("no simulated device answers " + hex(frame));
			return answers;
		}
		byte[] to = Arrays.equals(source, new byte[3]) ? bytes(defaultIp, 3) : source;
		if ((frame[0] & 0x0F) != 0x03) {
			byte[] answer = device.manage(frame[0] & 0x0F, frame[offset], to);
			if (answer != null) {
				answers.add(ByteBuffer.allocate(7 + answer.length).put((byte) (frame[0] & 0x4F)).put(device.address)
						.put(to).put(answer).array());
			}
			return answers;
		}
		byte[] answer = device.handle(frame[offset + 2] & 0xFF, Arrays.copyOfRange(frame, offset + 3, frame.length));
		if ((frame[offset + 1] & 0x01) != 0) {
			answers.add(ByteBuffer.allocate(9 + answer.length).put((byte) 0x03).put(device.address).put(to)
					.put(frame[offset]).put((byte) 0).put(answer).array());
			device.airMillis += (19 + answer.length) * 8 / 10;
		}
		return answers;
	}

	/**
	 * A simulated HmIP-PSM (pluggable switch actuator with power metering, device type 262; channels as in the
	 * server's device_psm.xml). Channel 3 switches the output, channels 4 and 5 are virtual channels whose logic
	 * combination is inactive; channel 2 reports the output, channel 6 the metering of a 60 W load. It answers a
	 * STATUS_REQUEST and a DIRECT_EXECUTION_COMMAND (EXECUTION_START: level 0 off, else on, with on time) of channels
	 * 3 to 5 with a STATUS frame (piggyback ACK), the parameter setting and link frames with ANSWER, a
	 * CONFIGURATION_DATA_REQUEST with CONFIGURATION_DATA of its lists from the start index, a
	 * REQUEST_LINK_PARTNER_LIST with the same frame type and the link partners of the channel (those that CREATE_LINK
	 * gave it and REMOVE_LINK did not take) from the start index, a SERVICE request with a SERVICE answer of list 1
	 * (MANUFACTURER_CODE 1, DEVICE_TYPE 262, FIRMWARE_VERSION) or list 2 (DUTY_CYCLE_LEVEL: the share of an hourly send budget of 36 s that its answers have taken on air since it
	 * started, in percent); anything else, or an unknown channel or list, with ANSWER NACK (0x01). Status data per channel, as the server's parameters.xml
	 * describes it: 0 RSSI_DEVICE, DUTY_CYCLE, ERROR_OVERHEAT; 2 to 5 STATE; 6 POWER (3 bytes, W x 100),
	 * ENERGY_COUNTER (6, Wh x 10), CURRENT (2, mA), VOLTAGE (2, V x 10); 1 and 7 none.
	 * <p>
	 * It takes a firmware update in OTAU frames (see {@link #otau(byte[])}); its log names
	 * the bytes received and the version it restarts with.
	 */
	class SwitchActuator {
		static final double LOAD_WATTS = 60.0, VOLTS = 230.0;
		final byte[] address;
		final boolean[] state = new boolean[6];
		final long[] offAt = new long[6];
		double energyWattHours;
		long meteredUntil = System.currentTimeMillis(), airMillis;
		/** Its firmware version, 1.2.0 as in its inclusion request. */
		int firmware = 0x010200;
		/** Parameter lists by "channel/link partner (4)/link partner channel/list": index to value. */
		final Map<String, TreeMap<Integer, Integer>> lists = new LinkedHashMap<>();
		String setting;

		SwitchActuator(byte[] address) {
			this.address = address;
			list(0, 0).putAll(Map.of(0x01, 0, 0x02, 0)); // LOCAL_RESET_DISABLED, ROUTER_MODULE_ENABLED
			list(1, 1).put(0x20, 4); // LONG_PRESS_TIME 0.4 s
			list(3, 1).put(0x30, 1); // LOGIC_COMBINATION
			list(4, 1).put(0x30, 0);
			list(5, 1).put(0x30, 0);
			list(7, 1).putAll(Map.of(0x40, 100, 0x41, 50)); // COND_TX_THRESHOLD_HI, _LO
		}

		TreeMap<Integer, Integer> list(int channel, int list) {
			return lists.computeIfAbsent(channel + "/00000000/0/" + list, key -> new TreeMap<>());
		}

		/** @return frame type and payload of the answer */
		byte[] handle(int type, byte[] p) {
			try {
				switch (type) {
				case 0x05: // STATUS_REQUEST [channel]
					return status(p[0]);
				case 0x01: // DIRECT_EXECUTION_COMMAND [channel][action][level][flags]([time span])([on time])
					if (p[1] != 0x02 || p[0] < 3 || p[0] > 5) {
						return nack();
					}
					meter();
					state[p[0]] = p[2] != 0;
					offAt[p[0]] = state[p[0]] && (p[3] & 0x02) != 0
							? System.currentTimeMillis() + millis(p, (p[3] & 0x01) != 0 ? 6 : 4) : 0;
					log(hex(address) + ": channel " + p[0] + " switched " + (state[p[0]] ? "on" : "off")
							+ (offAt[p[0]] != 0 ? " for " + millis(p, (p[3] & 0x01) != 0 ? 6 : 4) + " ms" : ""));
					return status(p[0]);
				case 0x09: // OTAU [block number (2)][block count (2)][data] or, last, [count (2)][count (2)][version (3)]
					return otau(p);
				case 0x10: // START_PARAMETER_SETTING [channel][lp (4)][lp channel][list][operation mode]
					setting = key(p) + "/" + p[6];
					lists.computeIfAbsent(setting, key -> new TreeMap<>());
					return ack();
				case 0x11: // SET_PARAMETER_BY_INDEX [channel]([index][value])...
					if (setting == null || p.length % 2 != 1) {
						return nack();
					}
					for (int i = 1; i < p.length; i += 2) {
						lists.get(setting).put(p[i] & 0xFF, p[i + 1] & 0xFF);
					}
					return ack();
				case 0x12: // COMMIT_PARAMETER_SETTING [channel]
					setting = null;
					return ack();
				case 0x13: // DATA_REQUEST [channel][lp (4)][lp channel][list][start index]
					TreeMap<Integer, Integer> list = lists.get(key(p) + "/" + p[6]);
					if (list == null) {
						return nack();
					}
					ByteBuffer data = ByteBuffer.allocate(3 + 2 * list.size()).put((byte) 0x14).put(p[0]).put(p[6]);
					list.tailMap(p[7] & 0xFF).forEach((index, value) -> data.put((byte) (int) index).put((byte) (int) value));
					return Arrays.copyOf(data.array(), data.position());
				case 0x15: // CREATE_LINK [channel][lp (4)][lp channel][second lp channel][operation mode]
					lists.computeIfAbsent(key(p) + "/2", key -> new TreeMap<>(Map.of(0x10, 0xC0, 0x11, 0x1F, 0x12, 0xC0,
							0x13, 0x1F))); // SHORT_ON_TIME, SHORT_OFF_TIME 31 h
					return ack();
				case 0x16: // REMOVE_LINK [channel][lp (4)][lp channel][second lp channel]
					return lists.remove(key(p) + "/2") != null ? ack() : nack();
				case 0x17: // REQUEST_LINK_PARTNER_LIST [channel][start index]
					List<String[]> partners = lists.keySet().stream().map(key -> key.split("/"))
							.filter(key -> key[0].equals(String.valueOf(p[0])) && !key[1].equals("00000000") && key[3].equals("2"))
							.skip(p[1] & 0xFF).toList();
					ByteBuffer links = ByteBuffer.allocate(3 + 5 * partners.size()).put((byte) 0x17).put(p[0]).put(p[1]);
					partners.forEach(key -> links.put(HexFormat.of().parseHex(key[1])).put(Byte.parseByte(key[2])));
					return links.array();
				case 0x08: // SERVICE [service type]: list 1 (0x81) device info, list 2 (0x82) radio info
					return (p[0] & 0xFF) == 0x81
							? ByteBuffer.allocate(9).put((byte) 0x08).put((byte) 0x01).put(bytes(1, 2)).put(bytes(262, 2))
									.put(bytes(firmware, 3)).array()
							: (p[0] & 0xFF) == 0x82
									? new byte[] { 0x08, 0x02, (byte) Math.min(100, Math.round(airMillis * 100.0 / 36_000)) }
									: nack();
				default:
					return nack();
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				return nack();
			}
		}

		String key(byte[] p) {
			return p[0] + "/" + hex(Arrays.copyOfRange(p, 1, 5)) + "/" + p[5];
		}

		/**
		 * Answers a network management DEVICE_EXCLUSION_REQUEST (0x03): confirms it with the same frame and forgets its
		 * network key and address, so that it answers nothing more; and a route management ROUTING_TABLE_REQUEST
		 * (0x03): one ROUTING_TABLE_RESPONSE (last frame) with its route to the access point that asked (next hop that
		 * access point, distance 1) or, behind the LAN router that the module is, to the router's master (cr_rfd_address,
		 * next hop the router, distance 2). Else null.
		 *
		 * @return frame type and payload of the answer
		 */
		byte[] manage(int contentType, byte type, byte[] to) {
			if (contentType == 0x01 && type == 0x03) {
				devices.remove(hex(address));
				log(hex(address) + ": excluded, network key and address forgotten");
				return new byte[] { 0x03 };
			} else if (contentType == 0x02 && type == 0x03) {
				byte[] master = router != null ? Arrays.copyOfRange(configuration, 1, 4) : to;
				byte[] hop = router != null ? router.address : to;
				log(hex(address) + ": routing table: " + hex(master) + " via " + hex(hop));
				return ByteBuffer.allocate(13).put((byte) 0x04).put((byte) 0x80).put((byte) 0x01).put(master)
						.put((byte) 0x01).put(hop).put((byte) 0).put((byte) 0).put((byte) (router != null ? 2 : 1)).array();
			}
			log(hex(address) + ": no answer to management frame type " + type);
			return null;
		}

		/** A time of the frame: bits 14-15 base (0.1 s, 1 s, 1 min, 1 h), bits 0-13 factor. */
		long millis(byte[] p, int offset) {
			int time = ((p[offset] & 0xFF) << 8) | (p[offset + 1] & 0xFF);
			return (time & 0x3FFF) * new long[] { 100, 1000, 60_000, 3_600_000 }[time >> 14];
		}

		/** Ends on times that are over and counts the energy up to now. */
		void meter() {
			long now = System.currentTimeMillis();
			for (int channel = 3; channel <= 5; channel++) {
				if (offAt[channel] != 0 && offAt[channel] <= now) {
					if (channel == 3) {
						energyWattHours += LOAD_WATTS * (offAt[channel] - meteredUntil) / 3_600_000.0;
						meteredUntil = offAt[channel];
					}
					state[channel] = false;
					offAt[channel] = 0;
				}
			}
			energyWattHours += state[3] ? LOAD_WATTS * (now - meteredUntil) / 3_600_000.0 : 0;
			meteredUntil = now;
		}

		byte[] status(int channel) {
			meter();
			double watts = state[3] ? LOAD_WATTS : 0;
			byte[] data = switch (channel) {
			case 0 -> new byte[] { (byte) (-50 - (address[2] & 0x1F)), 0, 0 };
			case 1, 7 -> new byte[0];
			case 2 -> new byte[] { (byte) (state[3] ? 1 : 0) };
			case 3, 4, 5 -> new byte[] { (byte) (state[channel] ? 1 : 0) };
			case 6 -> ByteBuffer.allocate(13).put(bytes(Math.round(watts * 100), 3))
					.put(bytes(Math.round(energyWattHours * 10), 6)).put(bytes(Math.round(watts / VOLTS * 1000), 2))
					.put(bytes(Math.round(VOLTS * 10), 2)).array();
			default -> null;
			};
			if (data == null) {
				return nack();
			}
			return ByteBuffer.allocate(3 + data.length).put((byte) 0x06).put((byte) 0x01).put((byte) channel).put(data)
					.array();
		}

		byte[] ack() {
			return new byte[] { 0x07, 0x00 };
		}

		byte[] nack() {
			return new byte[] { 0x07, 0x01 };
		}

		/** The image of a firmware update and its blocks received in order. */
		final ByteArrayOutputStream otauImage = new ByteArrayOutputStream();
		int otauBlocks = -1;

		/**
		 * Takes a frame of a firmware update (see the server's OTAUFrame): block 0 starts an image, the others must
		 * follow in order. The last frame, after all blocks, installs the image: the switch restarts with the version
		 * that frame names and answers with it. A block out of order breaks the update; the last frame of a broken
		 * or incomplete update is answered with NACK.
		 */
		byte[] otau(byte[] p) {
			int number = (p[0] & 0xFF) << 8 | p[1] & 0xFF, count = (p[2] & 0xFF) << 8 | p[3] & 0xFF;
			if (number == 0) {
				otauImage.reset();
				otauBlocks = 0;
			}
			if (number < count && number == otauBlocks) {
				otauImage.write(p, 4, p.length - 4);
				otauBlocks++;
				return ack();
			}
			if (number != count || otauBlocks != count || p.length != 7) {
				log(hex(address) + ": firmware update broken at OTAU frame " + number + " of " + count + " after "
						+ otauBlocks + " blocks");
				otauBlocks = -1;
				return nack();
			}
			firmware = (int) number(Arrays.copyOfRange(p, 4, 7));
			log(hex(address) + ": firmware update: " + otauImage.size() + " bytes received in " + count
					+ " blocks, restarting with firmware " + (p[4] & 0xFF) + "." + (p[5] & 0xFF) + "." + (p[6] & 0xFF));
			otauBlocks = -1;
			return new byte[] { 0x09, p[4], p[5], p[6] };
		}
	}

	/**
	 * A device (HmIP-PSM, firmware 1.2.0, permanent listener, key {@link #deviceKey(byte[])}) that sends a
	 * DEVICE_INCLUSION_REQUEST every 5 s while the module runs its application, until an inclusion accept includes it.
	 */
	class IncludingDevice {
		final byte[] sgtin, address = new byte[3], nonce = new byte[4], otk = new byte[8];

		IncludingDevice(byte[] sgtin) {
			this.sgtin = sgtin;
			random.nextBytes(address);
			random.nextBytes(nonce);
			random.nextBytes(otk);
		}

		/** [0x01][temporary address][FFFFFF][0x01][SGTIN][nonce][jdOTK][MIC][device type][firmware][mode]. */
		byte[] request() {
			return ByteBuffer.allocate(42).put((byte) 0x01).put(address).put(bytes(0xFFFFFF, 3)).put((byte) 0x01)
					.put(sgtin).put(nonce).put(otk).put(ccmMic(deviceKey(sgtin), sgtin, ccmNonce(sgtin, nonce)))
					.put(bytes(262, 2)).put(bytes(0x010200, 3)).put((byte) 0x00).array();
		}

		/**
		 * Takes an accept ([key mode][new address (3)][MAC sequence number (4)], then nonceKS, otkMic, apOTK, jdEncNWK
		 * and nwkMic, each as length and bytes) if both MICs are right: moves to the new address and returns the
		 * confirmation (the accept echoed with five empty fields, from the temporary address). Else null.
		 */
		byte[] accept(byte[] source, byte[] p) {
			byte[][] f = new byte[5][];
			byte[] nwk = null;
			String wrong;
			try {
				ByteBuffer fields = ByteBuffer.wrap(p, 8, p.length - 8);
				for (int i = 0; i < 5; i++) {
					fields.get(f[i] = new byte[fields.get() & 0xFF]);
				}
				byte[] key = deviceKey(sgtin), m = ccmNonce(sgtin, f[0]), n = ccmNonce(sgtin, nonce);
				byte[] otkEncNwk = ccmCtr(key, f[3], m), fullOtk = ByteBuffer.allocate(16).put(otk).put(f[2]).array();
				nwk = ccmCtr(fullOtk, otkEncNwk, n);
				wrong = !Arrays.equals(ccmMic(key, otkEncNwk, m), f[4]) ? "network key MIC"
						: !Arrays.equals(ccmMic(fullOtk, nwk, n), f[1]) ? "one time key MIC" : null;
			} catch (RuntimeException e) {
				wrong = "malformed";
			}
			if (wrong != null) {
				log("inclusion accept for " + hex(sgtin) + " refused: " + wrong);
				return null;
			}
			byte[] newAddress = Arrays.copyOfRange(p, 1, 4);
			log(hex(sgtin) + " included at " + hex(newAddress) + ", network key " + hex(nwk));
			including.remove(hex(address));
			devices.put(hex(newAddress), new SwitchActuator(newAddress));
			log("simulating HmIP-PSM (device type 262) at " + hex(newAddress));
			return ByteBuffer.allocate(21).put((byte) 0x01).put(address).put(source).put((byte) 0x02).put(p, 0, 8)
					.array();
		}
	}

	// ------------------------------------------------------------------ remote access point (HAP)

	/**
	 * The module as a remote access point (HAP): binary WebSocket messages, each a HAP frame [wire type][SGTIN of the
	 * HAP][security counter (4)][MIC (4)][payload]. On open it sends the connection request (MIC of its SGTIN under
	 * its key, --hap-key or {@link #deviceKey(byte[])}, with a random 13-byte nonce), takes the server's accept (the
	 * WebSocket key (WSK) encrypted for the HAP by the key server and under a one time key, the RFD's SGTIN, the
	 * firmware check interval and update URL) and sends the connection confirm (versions). From then on the payloads
	 * are encrypted with CCM under the WSK, nonce [wire type][sender's SGTIN[8..11]][receiver's SGTIN[8..11]][counter]:
	 * protocol frames carry the module's frame contents both ways, a ping gets a pong with its payload. --silent:
	 * nothing is sent after the confirm.
	 */
	class HapLink implements WebSocket.Listener {
		static final byte REQUEST = 0x02, ACCEPT = 0x04, CONFIRM = 0x07, PROTOCOL = (byte) 0xC7, PING = 0x0D, PONG = 0x0F;
		static final byte CONFIGURATION = 0x13;
		/** The configuration parameters that the 's' reply describes; their values follow each other in {@link #configuration}. */
		static final String PARAMETERS = "1,router_mode,u,1;2,cr_rfd_address,u,3;3,cu_SNr_or_SGTIN,s,24;";
		final String uri;
		final byte[] key, nonce = new byte[13];
		final boolean silent;
		final CompletableFuture<Void> closed = new CompletableFuture<>();
		final ByteArrayOutputStream message = new ByteArrayOutputStream();
		CompletableFuture<WebSocket> pending = CompletableFuture.completedFuture(null);
		WebSocket ws;
		byte[] wsk, rfd;
		long sent = 1, received = -1;
		boolean confirmed;

		HapLink(String uri, byte[] key, boolean silent) {
			this.uri = uri;
			this.key = key;
			this.silent = silent;
			new SecureRandom().nextBytes(nonce);
		}

		public void onOpen(WebSocket webSocket) {
			ws = webSocket;
			start(uri);
			write(ByteBuffer.allocate(42).put(REQUEST).put(sgtin).putLong(-1).put(nonce).put(ccmMic(key, sgtin, nonce))
					.array());
			ws.request(1);
		}

		public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
			byte[] part = new byte[data.remaining()];
			data.get(part);
			message.writeBytes(part);
			if (last) {
				byte[] frame = message.toByteArray();
				message.reset();
				try {
					take(frame);
				} catch (IOException | RuntimeException e) {
					log("HAP frame failed: " + e + ": " + hex(frame));
				}
			}
			ws.request(1);
			return null;
		}

		public CompletionStage<?> onClose(WebSocket webSocket, int status, String reason) {
			close(status, reason);
			return null;
		}

		public void onError(WebSocket webSocket, Throwable error) {
			log("line failed: " + error);
			closed.complete(null);
		}

		/** Takes a frame from the server: the accept, then encrypted frames with a new counter and the right MIC. */
		void take(byte[] f) throws IOException {
			if (wsk == null) {
				accept(f);
				return;
			}
			long counter = number(Arrays.copyOfRange(f, 13, 17));
			byte[] n = ByteBuffer.allocate(13).put(f[0]).put(rfd, 8, 4).put(sgtin, 8, 4).putInt((int) counter).array();
			byte[] payload = ccmCtr(wsk, Arrays.copyOfRange(f, 21, f.length), n);
			if (counter <= received || !Arrays.equals(ccmMic(wsk, payload, n), Arrays.copyOfRange(f, 17, 21))) {
				log("dropped HAP frame " + hex(f[0]) + ": " + (counter <= received ? "counter " + counter
						+ " not above " + received : "MIC wrong"));
				return;
			}
			received = counter;
			if (f[0] == PROTOCOL && payload.length >= 3) {
				handle(payload);
			} else if (f[0] == PING) {
				send(PONG, payload);
			} else if (f[0] == CONFIGURATION && payload.length > 0) {
				send(CONFIGURATION, configure(payload));
			} else {
				log("ignored HAP frame " + hex(f[0]) + " " + hex(payload));
			}
		}

		/** Decrypts the WSK from the accept and sends the confirm; refuses a malformed accept or a wrong MIC. */
		void accept(byte[] f) {
			String wrong = f[0] != ACCEPT || f.length < 87 ? "malformed" : null;
			if (wrong == null) {
				ByteBuffer b = ByteBuffer.wrap(f, 21, f.length - 21);
				byte[] ksEncWsk = bytes(b, 16), ksEncWskMic = bytes(b, 4), nonceKs = bytes(b, 13), otkMic = bytes(b, 4);
				byte[] otk = bytes(b, 16), rfdSgtin = bytes(b, 12);
				int interval = b.get() & 0xFF;
				byte[] otkEncWsk = ccmCtr(key, ksEncWsk, nonceKs), w = ccmCtr(otk, otkEncWsk, nonce);
				wrong = !Arrays.equals(ccmMic(key, otkEncWsk, nonceKs), ksEncWskMic) ? "ksEncWskMic"
						: !Arrays.equals(ccmMic(otk, w, nonce), otkMic) ? "otkMic" : null;
				if (wrong == null) {
					rfd = rfdSgtin;
					wsk = w;
					log("connected as HAP, RFD " + hex(rfd));
					log("firmware check interval " + interval + ", update URL "
							+ new String(bytes(b, b.remaining()), StandardCharsets.US_ASCII));
					send(CONFIRM, ByteBuffer.allocate(19).putShort((short) 1).put(new byte[] { 1, 0, 0, 1, 0, 0, 1, 0, 0 })
							.put(versionBytes(bootloaderVersion)).put(versionBytes(applicationVersion)).putShort((short) 0)
							.array());
					confirmed = true;
					return;
				}
			}
			log("accept refused: " + wrong);
			close(WebSocket.NORMAL_CLOSURE, "accept refused");
		}

		/**
		 * Answers a configuration command: 's' with ">s", status 0 and {@link #PARAMETERS}, "d*" with ">d" and the
		 * values, 'D' and all values with ">D" and 1 once stored (0 if they do not fit).
		 */
		byte[] configure(byte[] command) {
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			answer.writeBytes(new byte[] { '>', command[0] });
			if (command[0] == 's') {
				answer.write(0);
				answer.writeBytes(PARAMETERS.getBytes(StandardCharsets.US_ASCII));
			} else if (command[0] == 'd') {
				answer.writeBytes(configuration);
			} else if (command[0] == 'D') {
				boolean fits = command.length == configuration.length + 1;
				if (fits) {
					System.arraycopy(command, 1, configuration, 0, configuration.length);
					log("configured: router_mode " + configuration[0] + ", cr_rfd_address " + hex(Arrays.copyOfRange(
							configuration, 1, 4)) + ", cu_SNr_or_SGTIN " + new String(configuration, 4, 24,
									StandardCharsets.US_ASCII).trim());
				}
				answer.write(fits ? 1 : 0);
			}
			return answer.toByteArray();
		}

		/** Sends the close after the frames before it, then lets the module end. */
		synchronized void close(int status, String reason) {
			pending = pending.thenCompose(x -> ws.sendClose(status, reason));
			pending.whenComplete((x, e) -> closed.complete(null));
		}

		/** Sends a payload encrypted under the WSK with the next counter (nothing before the accept or when silent). */
		synchronized void send(byte type, byte[] payload) {
			if (wsk == null || silent && confirmed) {
				log((wsk == null ? "not connected" : "silent") + ", not sent: " + hex(type) + " " + hex(payload));
				return;
			}
			byte[] n = ByteBuffer.allocate(13).put(type).put(sgtin, 8, 4).put(rfd, 8, 4).putInt((int) sent).array();
			write(ByteBuffer.allocate(21 + payload.length).put(type).put(sgtin).putInt((int) sent++)
					.put(ccmMic(wsk, payload, n)).put(ccmCtr(wsk, payload, n)).array());
		}

		/** Writes a frame after the ones before it. */
		synchronized void write(byte[] frame) {
			pending = pending.thenCompose(x -> ws.sendBinary(ByteBuffer.wrap(frame), true)).exceptionally(e -> {
				log("HAP send failed: " + e);
				return null;
			});
		}
	}

	// ------------------------------------------------------------------ LAN access point (UDP configuration)

	/**
	 * The module as a LAN access point (type eQ3-HmIP-HAP-APP, serial number its SGTIN, version its application
	 * version) that answers the server's LAN device protocol (the javadoc of the server's package
	 * de.eq3.tools.liblandevice describes it) on UDP 127.0.0.1:PORT, discovery included. Its sealed commands open
	 * under the key of --passphrase (32 hex digits: the key itself, else the first 16 bytes of SHA-256 of the UTF-8
	 * text; default {@value #DEFAULT_PASSPHRASE}); others get NOT_AUTHORIZED. It keeps an IP configuration (stored
	 * only; it stays on 127.0.0.1) and the parameters 1 crRFD_URL, 2 cu_SNr_or_SGTIN, 3 connection_enc_mode (INTEGER),
	 * 4 update_URL, 5 lookup_URL (the others STRING; all empty or 0 from the factory). A reboot closes the HAP
	 * connection, if any, and, if crRFD_URL is set, connects as a HAP to it as with a ws:// argument; it keeps
	 * answering UDP meanwhile and afterwards, also when the connection fails or closes. A factory reset clears the
	 * configuration and closes the HAP connection.
	 */
	class LanDevice {
		static final String DEFAULT_PASSPHRASE = "stand-in passphrase", TYPE = "eQ3-HmIP-HAP-APP";
		static final byte[] MAGIC = "eQ3L".getBytes(StandardCharsets.US_ASCII);
		static final byte[] FACTORY_IP = { 127, 0, 0, 1, (byte) 255, 0, 0, 0, 0, 0, 0, 0, 1 };
		static final List<String> NAMES = List.of("crRFD_URL", "cu_SNr_or_SGTIN", "connection_enc_mode", "update_URL",
				"lookup_URL");
		static final byte OK = 0, FAILED = 1, UNKNOWN_COMMAND = 2, NOT_AUTHORIZED = 3;
		final int port;
		final byte[] key, hapKey;
		final boolean silent;
		/** The parameter values by id ("1" to "5"): String, or Integer for connection_enc_mode. */
		final Map<String, Object> values = new LinkedHashMap<>();
		byte[] ipConfiguration = FACTORY_IP;
		/** What to do once the answer is sent. */
		Runnable after;

		LanDevice(int port, String passphrase, String url, byte[] hapKey, boolean silent) {
			this.port = port;
			this.key = passphrase.matches("[0-9A-Fa-f]{32}") ? HexFormat.of().parseHex(passphrase)
					: sha256(passphrase.getBytes(StandardCharsets.UTF_8), 16);
			this.hapKey = hapKey;
			this.silent = silent;
			factoryReset();
			if (url != null) {
				values.put("1", url);
				after = this::reboot;
			}
		}

		void factoryReset() {
			NAMES.forEach(name -> values.put(id(name), name.equals("connection_enc_mode") ? (Object) 0 : ""));
			ipConfiguration = FACTORY_IP;
			closeHap("factory reset");
		}

		String id(String name) {
			return String.valueOf(NAMES.indexOf(name) + 1);
		}

		/** Answers datagrams until the process is killed. */
		void run() throws IOException {
			try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))) {
				start("udp://127.0.0.1:" + port + " as LAN access point " + TYPE);
				byte[] buffer = new byte[65507];
				while (true) {
					Runnable next = after;
					after = null;
					if (next != null) {
						next.run();
					}
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					byte[] answer = answer(Arrays.copyOf(buffer, packet.getLength()));
					if (answer != null) {
						socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
					}
				}
			}
		}

		/** The answer to a request, null for a datagram that is none. */
		byte[] answer(byte[] request) {
			if (request.length < 9 || !Arrays.equals(Arrays.copyOf(request, 4), MAGIC)) {
				log("LAN: ignored datagram " + hex(request));
				return null;
			}
			byte command = request[4];
			boolean sealed = (command & 0x40) != 0;
			byte[] header = Arrays.copyOf(request, 9), body = Arrays.copyOfRange(request, 9, request.length);
			byte status = OK;
			byte[] result = new byte[0];
			if (sealed && (body = open(header, body)) == null) {
				status = NOT_AUTHORIZED;
			} else {
				try {
					result = execute(command, ByteBuffer.wrap(body));
					status = result == null ? UNKNOWN_COMMAND : OK;
				} catch (BufferUnderflowException | IllegalArgumentException | ClassCastException e) {
					log("LAN: command " + hex(command) + " failed: " + e);
					status = FAILED;
				}
			}
			log("LAN: command " + hex(command) + (sealed ? " (sealed)" : "") + " -> "
					+ List.of("OK", "ERROR", "UNKNOWN_COMMAND", "NOT_AUTHORIZED (does not open under the key)").get(status));
			byte[] answerHeader = ByteBuffer.allocate(10).put(MAGIC).put((byte) (command | 0x80)).put(request, 5, 4)
					.put(status).array();
			byte[] answerBody = status != OK ? new byte[0] : sealed ? seal(answerHeader, result) : result;
			return ByteBuffer.allocate(10 + answerBody.length).put(answerHeader).put(answerBody).array();
		}

		/** Executes a command; returns the plain answer body, null for an unknown command. */
		byte[] execute(byte command, ByteBuffer in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			switch (command) {
			case 0x01 -> {
				writeString(out, TYPE);
				writeString(out, hex(sgtin));
				writeString(out, version(applicationVersion));
			}
			case 0x02 -> {
				out.writeBytes(Arrays.copyOf(FACTORY_IP, 12));
				out.write(ipConfiguration[12]);
			}
			case 0x41 -> out.writeBytes(ipConfiguration);
			case 0x42 -> {
				byte[] configuration = bytes(in, 13);
				if (in.hasRemaining()) {
					throw new IllegalArgumentException("IP configuration too long");
				}
				ipConfiguration = configuration;
				log("LAN: IP configuration " + hex(configuration) + " stored");
			}
			case 0x43 -> {
				out.writeBytes(bytes(NAMES.size(), 2));
				for (String name : NAMES) {
					writeString(out, id(name));
					writeString(out, name);
					out.write(name.equals("connection_enc_mode") ? 1 : 0);
				}
			}
			case 0x44 -> writeValue(out, value(readString(in)));
			case 0x45 -> {
				Map<String, Object> changes = new LinkedHashMap<>();
				for (int count = in.getShort() & 0xFFFF; count > 0; count--) {
					String id = readString(in);
					Object value = in.get() == 0 ? readString(in) : (Object) in.getInt();
					if (value.getClass() != value(id).getClass()) {
						throw new IllegalArgumentException("parameter " + id + " has another type");
					}
					changes.put(id, value);
				}
				values.putAll(changes);
				changes.forEach((id, value) -> log("LAN: " + NAMES.get(Integer.parseInt(id) - 1) + " = " + value));
			}
			case 0x46 -> after = this::reboot;
			case 0x47 -> after = () -> {
				log("LAN: factory reset");
				factoryReset();
			};
			default -> {
				return null;
			}
			}
			return out.toByteArray();
		}

		Object value(String id) {
			Object value = values.get(id);
			if (value == null) {
				throw new IllegalArgumentException("no parameter " + id);
			}
			return value;
		}

		/** Closes the HAP connection, then connects to crRFD_URL, if set, in the background. */
		void reboot() {
			closeHap("reboot");
			String url = (String) values.get("1");
			log("LAN: reboot, crRFD_URL " + (url.isEmpty() ? "not set, not connecting" : url) + ", connection_enc_mode "
					+ values.get("3") + ", cu_SNr_or_SGTIN " + values.get("2") + ", update_URL " + values.get("4"));
			if (!url.isEmpty()) {
				new Thread(() -> {
					runHap(url, hapKey, silent);
					if (configuration[0] == 1) {
						String master = routerMaster != null ? routerMaster : URI.create(url).getHost() + ":43438";
						try {
							new LanRouter(routerPort, master, "B" + hex(sgtin).substring(19), routerKey).run();
						} catch (IOException e) {
							log("LAN router failed: " + e.getMessage());
						}
					}
				}, "HAP link").start();
			}
		}

		void closeHap(String reason) {
			HapLink link = hap;
			if (link != null && link.ws != null && !link.closed.isDone()) {
				link.close(WebSocket.NORMAL_CLOSURE, reason);
			}
		}

		byte[] seal(byte[] header, byte[] plain) {
			try {
				byte[] iv = new byte[12];
				new SecureRandom().nextBytes(iv);
				Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
				gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
				gcm.updateAAD(header);
				return ByteBuffer.allocate(12 + plain.length + 16).put(iv).put(gcm.doFinal(plain)).array();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		/** The plain body of a sealed request, null if it does not open under the key. */
		byte[] open(byte[] header, byte[] sealed) {
			try {
				Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
				gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
				gcm.updateAAD(header);
				return gcm.doFinal(sealed, 12, sealed.length - 12);
			} catch (Exception e) {
				return null;
			}
		}

		String readString(ByteBuffer in) {
			return new String(bytes(in, in.getShort() & 0xFFFF), StandardCharsets.UTF_8);
		}

		void writeString(ByteArrayOutputStream out, String text) {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			out.writeBytes(bytes(data.length, 2));
			out.writeBytes(data);
		}

		void writeValue(ByteArrayOutputStream out, Object value) {
			if (value instanceof String text) {
				out.write(0);
				writeString(out, text);
			} else {
				out.write(1);
				out.writeBytes(bytes((Integer) value, 4));
			}
		}
	}

	static byte[] bytes(ByteBuffer buffer, int length) {
		byte[] data = new byte[length];
		buffer.get(data);
		return data;
	}

	// ------------------------------------------------------------------ LAN router (UDP routing protocol)

	/**
	 * A LAN router of a master access point (--lan once configured so): it binds 127.0.0.1:UDPPORT and talks the
	 * server's LAN routing protocol (the layout is documented at de.eq3.cbcs.lib.lanrouting.protocol.RoutingHeader)
	 * with the master at HOST:PORT, under the routing keys derived from the network key (--network-key, default the
	 * server's default key 0102...04): AES-CTR and an 8-byte CBC-MAC with the nonce key base bytes 1-2 | source |
	 * router security number. It greets the master at once and every 60 s with a backbone control validation request
	 * ([0x00][0x02]), answers each backbone control request of the master ([0x00][flags with bit 1] ...) with a
	 * validation response ([0x00][0x01] and the master's router security number), logs router configuration frames, and
	 * hands HmIP frames whose IP destination is one of its --device addresses (or the temporary address of an
	 * --including-device) to those simulated devices; the inclusion requests of an including device go to the master's
	 * radio address (cr_rfd_address), and the devices' answers go back to the master as LAST_ROUTED frames (IP source
	 * the device, IP destination the master) with the router's own increasing router security number (starting at the
	 * current time in ms).
	 */
	class LanRouter {
		static final byte BACKBONE_CONTROL = 0x08, ROUTER_CONFIGURATION = 0x09;
		final int port;
		final InetSocketAddress master;
		final byte[] address, networkKey, keyBase = new byte[3];
		long counter = System.currentTimeMillis(), masterNumber = -1;
		DatagramSocket socket;

		LanRouter(int port, String master, String address, byte[] networkKey) {
			int colon = master.lastIndexOf(':');
			this.port = port;
			this.master = new InetSocketAddress(master.substring(0, colon), Integer.parseInt(master.substring(colon + 1)));
			this.address = HexFormat.of().parseHex(address);
			this.networkKey = networkKey;
			new SecureRandom().nextBytes(keyBase);
		}

		void run() throws IOException {
			socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
			router = this;
			log("LAN router " + hex(address) + " ready on 127.0.0.1:" + port + ", master " + master + ", key base "
					+ hex(keyBase) + ", devices " + devices.keySet());
			new Timer("greeting", true).schedule(new TimerTask() {
				public void run() {
					send(BACKBONE_CONTROL, new byte[2], new byte[] { 0x00, 0x02 });
				}
			}, 0, 60_000);
			byte[] buffer = new byte[2048];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				try {
					handle(Arrays.copyOf(packet.getData(), packet.getLength()));
				} catch (RuntimeException e) {
					log("router: frame not handled: " + e);
				}
			}
		}

		void handle(byte[] d) {
			if (d.length < 24) {
				log("router: frame too short: " + hex(d));
				return;
			}
			byte[] key = routingKey(networkKey, Arrays.copyOfRange(d, 5, 8)), nonce = nonce(d);
			byte[] plain = (d[4] & 0x01) != 0 ? ccmCtr(key, Arrays.copyOfRange(d, 24, d.length), nonce)
					: Arrays.copyOfRange(d, 24, d.length);
			long number = number(Arrays.copyOfRange(d, 8, 16));
			if ((d[4] & 0x01) != 0 && !Arrays.equals(ccmMic(key, plain, nonce, 8), Arrays.copyOfRange(d, 16, 24))) {
				log("router: MIC wrong, dropped: " + hex(d));
				return;
			}
			if (number <= masterNumber) {
				log("router: router security number " + number + " not above " + masterNumber + ", dropped");
				return;
			}
			masterNumber = number;
			if (d[3] == BACKBONE_CONTROL) {
				log("router: backbone control " + hex(plain));
				if (plain.length >= 2 && plain[0] == 0 && (plain[1] & 0x02) != 0) {
					send(BACKBONE_CONTROL, new byte[2], ByteBuffer.allocate(10).put((byte) 0).put((byte) 1)
							.put(d, 8, 8).array());
				}
			} else if (d[3] == ROUTER_CONFIGURATION) {
				log("router: router configuration " + hex(plain));
			} else if (plain.length >= 8 && (plain[0] & 0x08) != 0) {
				String to = hex(Arrays.copyOfRange(plain, 5, 8));
				if (!devices.containsKey(to) && !including.containsKey(to)) {
					log("router: frame for " + to + ", not behind this router: " + hex(plain));
					return;
				}
				byte[] frame = ByteBuffer.allocate(plain.length - 1).put((byte) (d[3] & 0x0F)).put(plain, 2, 6)
						.put(plain, 8, plain.length - 8).array();
				log("router: to " + to + ": " + hex(frame));
				for (byte[] answer : answerHmIPFrame(frame)) {
					byte[] control = ByteBuffer.allocate(8).put((byte) (0x02 | 0x08 | plain[0] & 0xF4)).put(plain[1])
							.put(answer, 1, 6).array();
					send((byte) (answer[0] & 0x0F), control, Arrays.copyOfRange(answer, 7, answer.length));
				}
			}
		}

		/** Sends an HmIP frame of a device behind the router to the master at radio address to. */
		void route(byte[] frame, byte[] to) {
			send((byte) (frame[0] & 0x0F), ByteBuffer.allocate(8).put((byte) 0x0A).put((byte) 0).put(frame, 1, 3).put(to)
					.array(), Arrays.copyOfRange(frame, 7, frame.length));
		}

		/** Key base bytes 1-2, source, router security number of a frame. */
		byte[] nonce(byte[] frame) {
			return ByteBuffer.allocate(13).put(frame, 6, 2).put(frame, 0, 3).put(frame, 8, 8).array();
		}

		/** Sends a frame to the master: IP address control part and payload, encrypted under the router's key. */
		synchronized void send(byte type, byte[] control, byte[] payload) {
			byte[] plain = ByteBuffer.allocate(control.length + payload.length).put(control).put(payload).array();
			ByteBuffer frame = ByteBuffer.allocate(24 + plain.length).put(address).put(type).put((byte) 0x11)
					.put(keyBase).put(bytes(++counter, 8)).put(new byte[8]);
			byte[] key = routingKey(networkKey, keyBase), nonce = nonce(frame.array());
			frame.put(16, ccmMic(key, plain, nonce, 8)).put(24, ccmCtr(key, plain, nonce));
			try {
				socket.send(new DatagramPacket(frame.array(), frame.capacity(), master));
				log("router: sent type " + type + " number " + counter + ": " + hex(plain));
			} catch (IOException e) {
				log("router: send failed: " + e.getMessage());
			}
		}
	}

	// ------------------------------------------------------------------ AES-128 in CCM style (as the key server)

	/** The "factory" key of a device: SHA-256 of "stand-in device key" and the SGTIN, first 16 bytes. */
	static byte[] deviceKey(byte[] sgtin) {
		byte[] text = "stand-in device key".getBytes(StandardCharsets.US_ASCII);
		return sha256(ByteBuffer.allocate(text.length + 12).put(text).put(sgtin).array(), 16);
	}

	/** The last 9 bytes of the SGTIN, then the 4-byte nonce. */
	static byte[] ccmNonce(byte[] sgtin, byte[] n) {
		return ByteBuffer.allocate(13).put(sgtin, 3, 9).put(n).array();
	}

	static byte[] ccmCtr(byte[] key, byte[] data, byte[] nonce) {
		return aesCtr(key, ByteBuffer.allocate(16).put((byte) 1).put(nonce).putShort((short) 1).array(), data);
	}

	static byte[] ccmMic(byte[] key, byte[] data, byte[] nonce) {
		return ccmMic(key, data, nonce, 4);
	}

	/** CBC-MAC over B0 (flags (length - 2) / 2 << 3 | 1, nonce, data length) and the zero-padded data, XOR the key stream of counter 0. */
	static byte[] ccmMic(byte[] key, byte[] data, byte[] nonce, int length) {
		byte[] blocks = ByteBuffer.allocate(16 + (data.length + 15) / 16 * 16).put((byte) ((length - 2) / 2 << 3 | 1)).put(nonce)
				.putShort((short) data.length).put(data).array(), x = new byte[16];
		for (int offset = 0; offset < blocks.length; offset += 16) {
			for (int i = 0; i < 16; i++) {
				x[i] ^= blocks[offset + i];
			}
			x = aesCtr(key, x, new byte[16]); // AES-ECB of x
		}
		byte[] s0 = aesCtr(key, ByteBuffer.allocate(16).put((byte) 1).put(nonce).array(), new byte[length]);
		for (int i = 0; i < length; i++) {
			s0[i] ^= x[i];
		}
		return s0;
	}

	// ------------------------------------------------------------------ keys

	/**
	 * OTK (8, random) | MIC NWK (4) | nonce NWK2 (4, random) | NWK2 (16) | MIC NWK2 (4), in CCM style with the nonce
	 * n = the last 9 bytes of the module's SGTIN, nonce NWK2: the network key encrypted under the key OTK | OTK with
	 * its MIC NWK, and that encrypted under AP_KEY (NWK2) with its MIC NWK2, as the key server decrypts it (ksVersion
	 * 1, apId the module's SGTIN, apNonce nonce NWK2) to re-encrypt it for another module.
	 */
	byte[] encryptedNetworkKey() {
		byte[] otk = new byte[8], nonce = new byte[4];
		random.nextBytes(otk);
		random.nextBytes(nonce);
		byte[] n = ccmNonce(sgtin, nonce), otkKey = ByteBuffer.allocate(16).put(otk).put(otk).array();
		byte[] otkEncNwk = ccmCtr(otkKey, networkKey, n);
		return ByteBuffer.allocate(36).put(otk).put(ccmMic(otkKey, networkKey, n)).put(nonce)
				.put(ccmCtr(AP_KEY, otkEncNwk, n)).put(ccmMic(AP_KEY, otkEncNwk, n)).array();
	}

	/** The inverse of {@link #encryptedNetworkKey()}; null if a MIC is wrong. */
	byte[] decryptNetworkKey(byte[] data) {
		byte[] otk = Arrays.copyOfRange(data, 0, 8), n = ccmNonce(sgtin, Arrays.copyOfRange(data, 12, 16));
		byte[] otkKey = ByteBuffer.allocate(16).put(otk).put(otk).array();
		byte[] otkEncNwk = ccmCtr(AP_KEY, Arrays.copyOfRange(data, 16, 32), n), key = ccmCtr(otkKey, otkEncNwk, n);
		return Arrays.equals(ccmMic(AP_KEY, otkEncNwk, n), Arrays.copyOfRange(data, 32, 36))
				&& Arrays.equals(ccmMic(otkKey, key, n), Arrays.copyOfRange(data, 8, 12)) ? key : null;
	}

	/** The routing key of a key base: AES-128-ECB under the network key of key base | 13 zero bytes. */
	byte[] routingKey(byte[] keyBase) {
		return routingKey(networkKey, keyBase);
	}

	static byte[] routingKey(byte[] networkKey, byte[] keyBase) {
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(networkKey, "AES"));
			return aes.doFinal(Arrays.copyOf(keyBase, 16));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The connection data for a LAN router (GET_CONNECTION_DATA: its nonce, MIC and WebSocket key (WSK), each as length
	 * and bytes, then its SGTIN), as the key server computes a HAP's accept: the WSK encrypted under a random one time
	 * key (OTK) and the router's nonce, that encrypted under the router's key ({@link #deviceKey(byte[])}) and a random
	 * nonce; answered with [encrypted WSK (16)][its MIC (4)][nonce (13)][OTK MIC (4)][OTK (16)]. Null if the payload has
	 * not that layout or the router's MIC is wrong.
	 */
	byte[] connectionData(byte[] payload) {
		ByteBuffer in = ByteBuffer.wrap(payload);
		byte[][] part = new byte[3][];
		try {
			for (int i = 0; i < 3; i++) {
				part[i] = bytes(in, in.get() & 0xFF);
			}
		} catch (BufferUnderflowException e) {
			return null;
		}
		byte[] router = in.remaining() == 12 ? bytes(in, 12) : null;
		byte[] key = router == null ? null : deviceKey(router);
		if (key == null || part[0].length != 13 || part[2].length != 16
				|| !Arrays.equals(ccmMic(key, router, part[0]), part[1])) {
			return null;
		}
		byte[] otk = new byte[16], nonceKs = new byte[13];
		random.nextBytes(otk);
		random.nextBytes(nonceKs);
		byte[] otkEncWsk = ccmCtr(otk, part[2], part[0]);
		log("connection data for LAN router " + hex(router));
		return ByteBuffer.allocate(53).put(ccmCtr(key, otkEncWsk, nonceKs)).put(ccmMic(key, otkEncWsk, nonceKs))
				.put(nonceKs).put(ccmMic(otk, part[2], part[0])).put(otk).array();
	}

	/**
	 * The DEVICE_INCLUSION_ACCEPT for SEND_INCLUSION_ACCEPT_WITH_LOCAL_KEY (new address (3), new MAC sequence number
	 * (4), local key (16), the device's DEVICE_INCLUSION_REQUEST): from the module's address to the device, key mode
	 * local, with a random key server nonce (4) and OTK (8), the OTK MIC (HMAC-SHA256 of the OTK under the local key,
	 * 4), the network key encrypted with AES-CTR under the local key (counter block: SGTIN, device nonce) and its MIC
	 * (HMAC-SHA256 of the network key under the local key, 4). Null if the request is no inclusion request.
	 */
	byte[] inclusionAccept(byte[] payload) {
		if (payload.length < 23 + 7 + 1 + 16) {
			return null;
		}
		byte[] request = Arrays.copyOfRange(payload, 23, payload.length);
		int offset = ((request[0] >> 4) & 0x03) != 0 ? 13 : 7;
		if ((request[0] & 0x0F) != 0x01 || request.length < offset + 17 || request[offset] != 0x01) {
			return null;
		}
		byte[] localKey = Arrays.copyOfRange(payload, 7, 23);
		byte[] sgtinAndNonce = Arrays.copyOfRange(request, offset + 1, offset + 17);
		byte[] nonce = new byte[4], otk = new byte[8];
		random.nextBytes(nonce);
		random.nextBytes(otk);
		ByteBuffer accept = ByteBuffer.allocate(16 + 5 + 4 + 4 + 8 + 16 + 4).put((byte) 0x01).put(bytes(defaultIp, 3))
				.put(Arrays.copyOfRange(request, 1, 4)).put((byte) 0x02).put((byte) 0x01).put(payload, 0, 7);
		for (byte[] field : new byte[][] { nonce, hmac(localKey, otk), otk, aesCtr(localKey, sgtinAndNonce, networkKey),
				hmac(localKey, networkKey) }) {
			accept.put((byte) field.length).put(field);
		}
		log("inclusion accept with local key for " + hex(Arrays.copyOfRange(sgtinAndNonce, 0, 12)) + " to "
				+ hex(Arrays.copyOfRange(payload, 0, 3)));
		return accept.array();
	}

	static byte[] aesCtr(byte[] key, byte[] counter, byte[] data) {
		try {
			Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(counter));
			return aes.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] hmac(byte[] key, byte[] data) {
		try {
			Mac hmac = Mac.getInstance("HmacSHA256");
			hmac.init(new SecretKeySpec(key, "HmacSHA256"));
			return Arrays.copyOf(hmac.doFinal(data), 4);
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

	synchronized void send(byte subsystem, byte seq, byte command, byte[] payload) throws IOException {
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
		if (hap != null) {
			hap.send(HapLink.PROTOCOL, Arrays.copyOfRange(frame, 3, frame.length - 2));
		} else if (out != null) { // none yet for a LAN access point that has not connected
			out.write(frame);
			out.flush();
		}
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
