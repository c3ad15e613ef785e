/*
 * Checks that an access point reaches the server over a WebSocket and that the server polices such
 * connections. A key server starts first, then a server that has remote access points enabled and
 * listens on a free local port. The HAP process connects to that port as the access point HAP. The
 * first test waits for HAP's connected notification, adds a switch and expects a STATE true
 * notification after a value-set command. The second puts an id on the shared blacklist and
 * expects the handshake to fail, then opens a connection that sends nothing and waits for the
 * server to close it.
 */
package de.eq3.cbcs.lib.remotecommadapter.vertx;

import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.server.local.base.StandInKeyServer;
import de.eq3.cbcs.server.local.base.StandInProcess;
import de.eq3.cbcs.server.local.base.StandInServer;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.http.WebSocket;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * Remote access points over WebSocket: the HAP stand-in (the radio module stand-in in HAP mode, its key known to the
 * key server stand-in) against a server with remote access points and no local one.
 */
public class HAPWebSocketConnectorTest {

	private static final String HAP = "3014F711A0000000000CAFE1";
	private static final String SWITCH = "3014F711A0000000000PSM0E";
	private static final String SERVER_KEY = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";

	/**
	 * Chosen once per test instance and used in three places: the server's WebSocket port setting,
	 * the URL the HAP process connects to, and connect().
	 */
	private final int port = StandInProcess.freePort();
	private final TemporaryFolder folder = new TemporaryFolder();
	private final StandInKeyServer keyServer = new StandInKeyServer(SERVER_KEY);
	/**
	 * The silent-connection test counts on this watchdog ending an idle connection within its 10
	 * second wait. KeyServer.Url is read from keyServer, so the key server has to be started
	 * before this server.
	 */
	private final StandInServer server = new StandInServer(folder, HAP, "ws://localhost:" + port, "--device", "123456")
			.with("Adapter.Remote.Enabled", "true").with("Crrfd.SGTIN", "3014F711A000050000000000")
			.with("Crrfd.Key", SERVER_KEY)
			.with("AccessPoint.WebSocket.Port", String.valueOf(port)).with("AccessPoint.Watchdog.Timeout", "3")
			.with("KeyServer.Url", keyServer.url());

	/**
	 * The folder is outermost so it exists before either server starts and outlives both. The key
	 * server wraps the server so it is running before the server reads its URL.
	 */
	@Rule
	public RuleChain rules = RuleChain.outerRule(folder).around(keyServer).around(server);

	@Test
	public void theAccessPointConnectsIsInitialisedAndSwitchesItsDevice() throws Exception {
		// The device is added only after HAP's connected notification, so the command below has a
		// connected access point to go to.
		server.await(n -> n.getInteger("notification.type") == BackendNotificationType.ACCESS_POINT_CONNECTED.getValue()
				&& HAP.equals(n.getString("accesspoint.id")));
		// The type numbers (1, 262) are the key the persistence test uses to find the bundled
		// HmIP-PSM description.
		server.addDevice(SWITCH, "123456", 1, 262);
		// Sets STATE on channel 3 of SWITCH through HAP, with caller "test" and request number 1,
		// and then waits only for the resulting notification.
		server.vertx().eventBus().send("backend.command.hmip", new DeviceChannelValuesCommandDTO(HAP, SWITCH, 3, "test",
				1, BackendCommandType.DEVICE_VALUE_SET, Collections.singletonMap("STATE", true)).toJson());
		server.await(n -> SWITCH.equals(n.getString("device.id")) && n.getJsonObject("values") != null
				&& Boolean.TRUE.equals(n.getJsonObject("values").getBoolean("STATE")));
	}

	@Test
	public void refusesABlacklistedAccessPointAndEndsASilentConnection() throws Exception {
		String blacklisted = "3014F711A00000000000BAD1";
		server.vertx().sharedData().getLocalMap(EventBusObjectIdentifier.SHARED_MAP_HMIP_ACCESSPOINTID_BLACKLIST)
				.put(blacklisted, new ShareableAccessPointBlackListItem("test", 0));
		// connect() rethrows a failed handshake as ExecutionException, which is caught here. The
		// AssertionError is not an ExecutionException, so it escapes the catch and fails the test.
		try {
			connect(blacklisted);
			throw new AssertionError("a blacklisted access point was admitted");
		} catch (ExecutionException e) {
			// refused
		}

		CompletableFuture<Void> closed = new CompletableFuture<>();
		// The close handler is attached after the handshake. Nothing is ever written on this
		// socket.
		connect("3014F711A0000000000051E1").closeHandler(v -> closed.complete(null));
		// If the server does not close the socket within 10 seconds, get throws TimeoutException
		// and the test fails.
		closed.get(10, TimeUnit.SECONDS);
		assertTrue(closed.isDone());
	}

	/**
	 * Opens a client WebSocket to the server's port, with the access point id as the request path,
	 * and blocks until the handshake completes.
	 */
	private WebSocket connect(String sgtin) throws Exception {
		CompletableFuture<WebSocket> socket = new CompletableFuture<>();
		server.vertx().createHttpClient().webSocket(port, "localhost", "/" + sgtin, result -> {
			if (result.succeeded()) {
				socket.complete(result.result());
			} else {
				socket.completeExceptionally(result.cause());
			}
		});
		// A failed handshake arrives as completeExceptionally, and get wraps its cause in
		// ExecutionException. A handshake that takes longer than 10 seconds raises
		// TimeoutException instead.
		return socket.get(10, TimeUnit.SECONDS);
	}

}
