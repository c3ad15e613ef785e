/*
 * Tests LAN routing end to end: a StandInServer acts as master, and a StandInProcess runs
 * RadioModuleStandIn.java as a router that connects over WebSocket, has the switch behind it, and
 * talks to the master over UDP. The single test assigns the router in shared data, enables
 * routing, starts the router, switches the switch through it and waits for the notification. It
 * then sends status frames built by sendStatus straight to the server's routing port and checks
 * which are taken. Finally it ages the router's last-seen time and waits for a disconnect
 * notification and the ROUTER_OFFLINE state.
 */
package de.eq3.cbcs.lib.lanrouting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.lib.lanrouting.util.RoutingKey;
import de.eq3.cbcs.lib.lanrouting.util.RoutingMetaData;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.local.base.StandInProcess;
import de.eq3.cbcs.server.local.base.StandInServer;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.JsonObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * LAN routing with the radio module stand-in as master and the LAN access point stand-in with the switch behind it: it
 * connects as a HAP, is configured as router of the master, and then routes over UDP.
 */
public class LanRoutingWorkerTest {

	private static final String MASTER = "3014F711A000000000000042";
	private static final String ROUTER = "3014F711A0000000000CAFE3";
	private static final String SWITCH = "3014F711A0000000000PSM0B";

	/**
	 * There are three free ports: the server's UDP routing port, the router's port that the
	 * server's multicast target points to, and the WebSocket port the router connects to.
	 */
	private final int serverPort = StandInProcess.freePort();
	private final int routerPort = StandInProcess.freePort();
	private final int webSocketPort = StandInProcess.freePort();
	private final TemporaryFolder folder = new TemporaryFolder();
	private final StandInServer server = new StandInServer(folder, MASTER)
			.with("Adapter.Remote.Enabled", "true").with("AccessPoint.WebSocket.Port", String.valueOf(webSocketPort))
			.with("LanRouting.Port", String.valueOf(serverPort))
			.with("LanRouting.Multicast.Target", "localhost:" + routerPort);
	/**
	 * The router's --device 0000A1 is the same address the switch is added with and that the
	 * frames from sendStatus carry.
	 */
	private final StandInProcess router = new StandInProcess("ready", "java", "stubs/radio-module/RadioModuleStandIn.java",
			"ws://localhost:" + webSocketPort, "--lan", String.valueOf(StandInProcess.freePort()), "--sgtin", ROUTER,
			"--application", "--router", String.valueOf(routerPort), "--master", "localhost:" + serverPort, "--device",
			"0000A1");

	@Rule
	public RuleChain rules = RuleChain.outerRule(folder).around(server);

	/** A STATUS frame (channel 3 off) of the switch to the master, as the router sends it (or without security). */
	private void sendStatus(long number, int sequence, boolean wrongMic, boolean secured) throws Exception {
		// keyBase goes into the frame header, and it also feeds the routing key and, through its
		// last two bytes, the nonce.
		byte[] keyBase = { 1, 2, 3 };
		// The plain frame is 1+1+3+3+1+1+1+1+1+1 = 14 bytes: two leading bytes, the address
		// 0000A1, the address B00042, the sequence byte, and then the status bytes.
		byte[] plain = ByteBuffer.allocate(14).put((byte) 0x0A).put((byte) 0).put(ByteArrayUtils.getBytes("0000A1"))
				.put(ByteArrayUtils.getBytes("B00042")).put((byte) sequence).put((byte) 0).put((byte) 0x06).put((byte) 0)
				.put((byte) 3).put((byte) 0).array();
		// The header is router address 3 + 0x03 1 + security flag 0x11 or 0x10 1 + keyBase 3 +
		// number 8 + MIC 8 = 24 bytes, and the plain or encrypted content follows it.
		ByteBuffer frame = ByteBuffer.allocate(24 + plain.length).put(ByteArrayUtils.getBytes("BCAFE3")).put((byte) 0x03)
				.put((byte) (secured ? 0x11 : 0x10)).put(keyBase).putLong(number);
		// The routing key is derived from a fixed 16-byte key and keyBase.
		byte[] key = RoutingKey.generateRoutingKey(ByteArrayUtils.getBytes("01020304010203040102030401020304"), keyBase)
				.getRoutingKey();
		// The nonce is keyBase bytes 1 and 2 plus the router address plus the number: 2+3+8 = 13
		// bytes.
		byte[] nonce = ByteBuffer.allocate(13).put(keyBase, 1, 2).put(ByteArrayUtils.getBytes("BCAFE3")).putLong(number)
				.array();
		byte[] mic = CbcMacAes.calculateMIC(key, plain, nonce, 8);
		// Flipping a single bit makes only the MIC check fail, while every other part of the frame
		// stays valid.
		mic[0] ^= wrongMic ? 1 : 0;
		// An unsecured frame carries eight zero bytes in place of the MIC, followed by the plain
		// content.
		frame.put(secured ? mic : new byte[8]).put(secured ? CbcMacAes.encryptOrDecrypt(key, plain, nonce) : plain);
		try (DatagramSocket socket = new DatagramSocket()) {
			// The frame is sent from a fresh socket straight to the server's routing port on
			// loopback.
			socket.send(new DatagramPacket(frame.array(), frame.capacity(), InetAddress.getLoopbackAddress(), serverPort));
		}
	}

	@Test
	public void aFrameForTheDeviceBehindTheRouterCrossesItAndItsAnswerComesBackAndAQuietRouterGoesOffline() throws Throwable {
		// as the settings page assigns the router to the master
		server.vertx().sharedData().getLocalMap("devicemanagement.hmip.accesspoints.router").put(ROUTER, MASTER);
		JsonObject enable = new JsonObject().put("accesspoint.id", MASTER).put("access.point.command",
				"access.point.command.enable.routing");
		// Only a TIMEOUT failure ends the loop; any other failure waits 100 ms and tries again, up
		// to 100 times.
		for (int i = 0; i < 100; i++) { // until the worker is deployed: it takes the command and does not answer
			CompletableFuture<Boolean> taken = new CompletableFuture<>();
			server.vertx().eventBus().request("routing.control.hmip", enable, new DeliveryOptions().setSendTimeout(300),
					reply -> taken.complete(((ReplyException) reply.cause()).failureType() == ReplyFailure.TIMEOUT));
			if (taken.get()) {
				break;
			}
			Thread.sleep(100);
		}
		// The router is applied by hand with a null Description so that its process belongs only
		// to this Statement body, which runs after routing has been enabled.
		router.apply(new org.junit.runners.model.Statement() {
			@Override
			public void evaluate() throws Throwable {
				// Waits until the router has connected as an access point with caller LAN_ROUTING.
				server.await(n -> n.getInteger("notification.type") == BackendNotificationType.ACCESS_POINT_CONNECTED
						.getValue() && ROUTER.equals(n.getString("accesspoint.id"))
						&& "LAN_ROUTING".equals(n.getString("caller.id")));
				// The switch is added only now and is then switched on through the master; a
				// notification with STATE true shows that the command crossed the router and its
				// answer came back.
				server.addDevice(SWITCH, "0000A1", 1, 262);
				server.vertx().eventBus().send("backend.command.hmip", new DeviceChannelValuesCommandDTO(MASTER, SWITCH,
						3, "test", 1, BackendCommandType.DEVICE_VALUE_SET, Collections.singletonMap("STATE", true))
								.toJson());
				server.await(n -> SWITCH.equals(n.getString("device.id")) && n.getJsonObject("values") != null
						&& Boolean.TRUE.equals(n.getJsonObject("values").getBoolean("STATE")));

				// the device's status, routed by the router: taken, but not with a wrong MIC, an old or the same number,
				// or without security
				long number = System.currentTimeMillis() * 10;
				// A secured frame with a correct MIC and a fresh number must be taken, so its
				// STATE false is expected to be notified.
				sendStatus(number, 0x41, false, true);
				server.await(n -> SWITCH.equals(n.getString("device.id")) && n.getJsonObject("values") != null
						&& Boolean.FALSE.equals(n.getJsonObject("values").getBoolean("STATE")));
				sendStatus(number + 1, 0x42, true, true);
				sendStatus(number - 1, 0x43, false, true);
				sendStatus(number, 0x44, false, true);
				sendStatus(number + 2, 0x45, false, false);
				// If any of the four frames were taken, a notification for the switch would
				// arrive; the expected outcome is await failing with an AssertionError.
				boolean taken = true;
				try {
					server.await(n -> SWITCH.equals(n.getString("device.id")) && n.getJsonObject("values") != null);
				} catch (AssertionError dropped) {
					taken = false;
				}
				assertFalse(taken);
			}
		}, null).evaluate();

		// the router is gone: once it has been quiet for 5 minutes, the periodic check (every minute) finds it offline
		server.vertx().sharedData().<String, RoutingMetaData>getLocalMap(
				"devicemanagement.hmip.accesspoint.router.meta.data").get(ROUTER).setLastSeen(0);
		// A last-seen time of 0 makes the router look long quiet; the loop retries await for up to
		// 70 s, which spans at least one run of a once-a-minute check.
		long end = System.currentTimeMillis() + 70000;
		boolean disconnected = false;
		while (!disconnected && System.currentTimeMillis() < end) {
			try {
				server.await(n -> n.getInteger("notification.type") == BackendNotificationType.ACCESS_POINT_DISCONNECTED
						.getValue() && ROUTER.equals(n.getString("accesspoint.id"))
						&& "LAN_ROUTING".equals(n.getString("caller.id")));
				disconnected = true;
			} catch (AssertionError notYet) {
				// the check runs once a minute
			}
		}
		assertTrue(disconnected);
		// Besides the notification, the access point in shared data must report ROUTER_OFFLINE.
		assertEquals(LanRouterState.ROUTER_OFFLINE, server.vertx().sharedData()
				.<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(ROUTER)
				.getLanRouterState());
	}
}
