package de.eq3.ccu.hmip.accesspoint.http.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.local.LocalServer;
import de.eq3.cbcs.server.local.base.StandInKeyServer;
import de.eq3.cbcs.server.local.base.StandInProcess;
import de.eq3.cbcs.server.local.base.StandInServer;
import de.eq3.ccu.server.internal.HMServerRouteMatcher;
import de.eq3.ccu.server.ip.internal.HmIPServerRouteMatcher;

import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * The access point settings pages over HTTP: a server with a remote primary access point (the HAP stand-in), the LAN
 * access point stand-in, the WebUI session stand-in and the key server stand-in.
 */
public class AccessPointSettingsControllerTest {

	private static final String PRIMARY = "3014F711A0000000000CAFE1";
	private static final String ROUTER = "3014F711A0000000000CAFE2";
	private static final String SERVER_KEY = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";

	private final int webSocketPort = StandInProcess.freePort();
	private final int httpPort = StandInProcess.freePort();
	private final int sessionPort = StandInProcess.freePort();
	private final int lanPort = StandInProcess.freePort();
	private final TemporaryFolder folder = new TemporaryFolder();
	private final StandInKeyServer keyServer = new StandInKeyServer(SERVER_KEY);
	private final StandInProcess sessions = new StandInProcess("ready", "python3", "stubs/webui-session/webui_session.py",
			"--port", String.valueOf(sessionPort));
	/**
	 * Its passphrase "secret" is what assignBody("secret") sends; assignBody("wrong") is expected
	 * to give error code 8.
	 */
	private final StandInProcess lanAccessPoint = new StandInProcess("ready on udp", "java",
			"stubs/radio-module/RadioModuleStandIn.java", "--lan", String.valueOf(lanPort), "--passphrase", "secret",
			"--sgtin", ROUTER, "--application");
	private final StandInServer server = new StandInServer(folder, PRIMARY, "ws://localhost:" + webSocketPort)
			.with("Adapter.Remote.Enabled", "true").with("Crrfd.SGTIN", "3014F711A000050000000000")
			.with("Crrfd.Key", SERVER_KEY).with("AccessPoint.WebSocket.Port", String.valueOf(webSocketPort))
			.with("KeyServer.Url", keyServer.url()).with("HMServer.Port", String.valueOf(httpPort))
			.with("WebUI.Session.Url", "http://localhost:" + sessionPort + "/session")
			.with("LanDevice.Discovery.Port", String.valueOf(lanPort));

	@Rule
	public RuleChain rules = RuleChain.outerRule(folder).around(keyServer).around(sessions).around(lanAccessPoint)
			.around(server);

	private HMServerRouteMatcher routes;
	private String sid;

	@Before
	public void startPages() throws Exception {
		routes = LocalServer.startAccessPointSettings(server.vertx());
		sid = http("POST", "http://localhost:" + sessionPort + "/login", "").trim();
		// Tries for up to 5 s to connect to the HTTP port and stops at the first success; if none
		// succeeds, the first page request fails instead.
		for (int i = 0; i < 50; i++) {
			try (Socket socket = new Socket("localhost", httpPort)) {
				break;
			} catch (IOException listeningSoon) {
				Thread.sleep(100);
			}
		}
	}

	@After
	public void stopPages() {
		// Stops the routes started in startPages; @After runs inside the rules, so this happens
		// before the server stops.
		routes.stop();
	}

	@Test
	public void findsTheLanAccessPointAndAssignsItAsRouter() throws Exception {
		// Polls the overview page for up to 20 s until it lists the primary access point.
		for (int i = 0; i < 100 && !page("", null).contains(PRIMARY); i++) {
			Thread.sleep(200);
		}
		assertTrue(page("", null).contains(PRIMARY));
		assertEquals("AccessPointSearchInProgress", call("startSearchAddable", "{}").getString("content"));
		Thread.sleep(3500);
		assertTrue(call("showAddableList", "{}").getString("content").contains(ROUTER));

		JsonObject assigned = call("assignAccessPoint", assignBody("secret"));
		assertEquals(assigned.encode(), "AccessPointAssignmentInProgress", assigned.getString("content"));
		JsonObject done = null;
		// The loop runs at least once, so done is never null at the assertion; it polls every 500
		// ms for up to 30 s until isValid is true.
		for (int i = 0; i < 60 && (done == null || !done.getBoolean("isValid")); i++) {
			Thread.sleep(500);
			done = call("isAssignmentDone", "{\"id\":\"" + ROUTER + "\"}");
		}
		assertEquals("AccessPointAssignmentFinished", done.getString("content"));
		// The outcome is read from the Vert.x local map of access points by id, where the router
		// must name the primary as its master.
		ShareableHMIPAccessPoint router = server.vertx().sharedData()
				.<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(ROUTER);
		assertEquals(PRIMARY, router.getMasterId());
	}

	@Test
	public void answersErrorsOnThePage() throws Exception {
		assertTrue(page("", "unknown").contains("sessionInvalid"));
		assertTrue(AccessPointHtml.input("Use local key", "localKeyChecked", "checkbox", true).endsWith(" checked></label></p>"));
		assertEquals("sessionInvalid", call("isAssignmentDone", "{\"id\":\"x\"}", "unknown").getString("errorCode"));
		assertEquals("8", call("assignAccessPoint", assignBody("wrong")).getString("errorCode"));
		assertEquals("2", call("assignAccessPoint", assignBody("secret").replace("\"Router\"", "\"\""))
				.getString("errorCode"));
		// This id belongs to no access point: without forceChecked the deletion is refused with
		// code 3, with it the deletion starts anyway.
		String unknown = "{\"id\":\"3014F711A000000000000BAD\",\"passphrase\":\"\",\"forceChecked\":";
		assertEquals("3", call("deleteAccessPoint", unknown + "false}").getString("errorCode"));
		assertEquals("AccessPointDeletionInProgress", call("deleteAccessPoint", unknown + "true}").getString("content"));
	}

	private static String assignBody(String passphrase) {
		return "{\"id\":\"" + ROUTER + "\",\"name\":\"Router\",\"type\":\"HmIP-HAP\",\"passphrase\":\"" + passphrase
				+ "\",\"localKeyChecked\":false,\"localKey\":\"\"}";
	}

	private String page(String path, String session) throws Exception {
		// A null session means the one logged in by startPages; any other string, such as
		// "unknown", is sent as given.
		return http("GET", url(path, session == null ? sid : session), null);
	}

	private JsonObject call(String path, String body) throws Exception {
		return call(path, body, sid);
	}

	private JsonObject call(String path, String body, String session) throws Exception {
		return new JsonObject(http("POST", url(path, session), body));
	}

	private String url(String path, String session) {
		return "http://localhost:" + httpPort + HmIPServerRouteMatcher.JPAGES_ACCESS_POINT_SETTINGS_BASE_PATH + path
				+ "?sid=" + session;
	}

	private static String http(String method, String url, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		// A body is written only when one is given, so the login's empty string still makes a POST
		// with output, while page requests pass null.
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// HttpURLConnection throws an IOException here when the status is 400 or above, so such a
		// page fails the test instead of returning its body.
		try (InputStream in = connection.getInputStream()) {
			for (int b; (b = in.read()) >= 0;) {
				bytes.write(b);
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
