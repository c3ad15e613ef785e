/*
 * Tests the XML-RPC methods of BidCosRpcServer end to end against a StandInServer that has a
 * switch added and, in one test, a blind. Each test talks to the RPC port through an Apache
 * XmlRpcClient that is configured in the @Before method, which runs after the RuleChain has
 * created the folder and started the server. The cases cover listDevices, setValue and getValue,
 * init with an external Python client, getParamsetDescription with its fault codes, and the
 * command that a blind LEVEL write puts on the event bus.
 */
package de.eq3.cbcs.legacy.bidcos.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.eq3.cbcs.server.local.base.StandInProcess;
import de.eq3.cbcs.server.local.base.StandInServer;

import io.vertx.core.json.JsonObject;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * The legacy BidCos-RPC interface over XML-RPC, on a running server with the radio module stand-in.
 */
public class BidCosRpcServerTest {

	private static final String SGTIN = "3014F711A000000000000042";
	private static final String SWITCH = "3014F711A0000000000PSM0D";
	private static final String BLIND = "3014F711A000000000BROLL1";

	/**
	 * The port is chosen before the server is built and is given to it as Legacy.Rpc.Port, the
	 * same port the client connects to.
	 */
	private final int port = StandInProcess.freePort();
	private final TemporaryFolder folder = new TemporaryFolder();
	private final StandInServer server = new StandInServer(folder, SGTIN, "--device", "123456")
			.with("Legacy.Rpc.Port", String.valueOf(port));
	private final XmlRpcClient client = new XmlRpcClient();
	private BidCosRpcServer rpcServer;

	@Rule
	public RuleChain rules = RuleChain.outerRule(folder).around(server);

	@Before
	public void startRpcServer() throws Exception {
		// The RPC server runs on the server's own Vertx; the switch is added with the same
		// "123456" that the server was given after --device.
		rpcServer = new BidCosRpcServer(server.vertx());
		rpcServer.start();
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://localhost:" + port));
		client.setConfig(config);
		server.addDevice(SWITCH, "123456", 1, 262);
	}

	@After
	public void stopRpcServer() {
		rpcServer.stop();
	}

	@Test
	public void listsTheDevicesSwitchesTheSwitchAndReadsItBackAndSyncsARegisteredClient() throws Exception {
		Object[] devices = (Object[]) client.execute("listDevices", new Object[] { "test" });
		// Channel addresses have the form SGTIN:channel, and channel 3 of the switch must be among
		// them.
		assertTrue(Arrays.stream(devices).anyMatch(d -> (SWITCH + ":3").equals(((Map<?, ?>) d).get("ADDRESS"))));

		client.execute("setValue", new Object[] { SWITCH + ":3", "STATE", true });
		// getValue may fault until the switch has reported its state, so the loop polls up to 100
		// times at 100 ms, about 10 seconds.
		for (int i = 0; i < 100 && !Boolean.TRUE.equals(value(SWITCH + ":3", "STATE")); i++) {
			Thread.sleep(100);
		}
		assertEquals(true, value(SWITCH + ":3", "STATE"));

		int clientPort = StandInProcess.freePort();
		// Starts a Python XML-RPC client that logs into the temporary folder; the 1.5 s sleep
		// gives it time to listen before init registers its URL.
		Process ccu = new ProcessBuilder("python3", "stubs/ccu-logic-layer/ccu_logic_layer.py", "--port",
				String.valueOf(clientPort)).redirectOutput(new File(folder.getRoot(), "ccu.log")).start();
		try {
			Thread.sleep(1500);
			client.execute("init", new Object[] { "http://127.0.0.1:" + clientPort, "ccu" });
			XmlRpcClient ccuClient = new XmlRpcClient();
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			config.setServerURL(new URL("http://127.0.0.1:" + clientPort));
			ccuClient.setConfig(config);
			Object[] known = {};
			// Polls the registered client's listDevices up to 50 times at 100 ms until it knows
			// any devices, then expects the same count the server listed.
			for (int i = 0; i < 50 && known.length == 0; i++) {
				Thread.sleep(100);
				known = (Object[]) ccuClient.execute("listDevices", new Object[] { "ccu" });
			}
			assertEquals(devices.length, known.length);
		} finally {
			// Destroying the process in finally stops it even when an assertion fails.
			ccu.destroy();
		}
	}

	@Test
	public void describesTheParamsetsAndFaultsForUnknownOnes() throws Exception {
		Map<?, ?> master = (Map<?, ?>) client.execute("getParamsetDescription", new Object[] { SWITCH + ":3", "MASTER" });
		assertEquals("ENUM", ((Map<?, ?>) master.get("LOGIC_COMBINATION")).get("TYPE"));
		Map<?, ?> values = (Map<?, ?>) client.execute("getParamsetDescription", new Object[] { SWITCH + ":3", "VALUES" });
		assertEquals("BOOL", ((Map<?, ?>) values.get("STATE")).get("TYPE"));
		assertEquals(7, ((Map<?, ?>) values.get("STATE")).get("OPERATIONS"));
		assertEquals(7, BidCosRpcServer.toRpc(7L)); // a long that fits is sent as an int
		Map<?, ?> link = (Map<?, ?>) client.execute("getParamsetDescription", new Object[] { SWITCH + ":3", "LINK" });
		assertEquals("FLOAT", ((Map<?, ?>) link.get("SHORT_ON_TIME")).get("TYPE"));

		// An unknown paramset name faults with code -3 and an unknown device address with code -2.
		assertFault(-3, "getParamsetDescription", SWITCH + ":3", "NO_SUCH_PARAMSET");
		assertFault(-2, "getParamsetDescription", "3014F711A00000000000FFFF:3", "VALUES");
	}

	@Test
	public void aBlindLevelWriteKeepsTheOtherPosition() throws Exception {
		BlockingQueue<JsonObject> commands = new LinkedBlockingQueue<>();
		// The outbound interceptor sees each message sent on the event bus, copies those addressed
		// to backend.command.hmip into the queue, and context.next() lets every message go on.
		server.vertx().eventBus().addOutboundInterceptor(context -> {
			if ("backend.command.hmip".equals(context.message().address())) {
				commands.add((JsonObject) context.message().body());
			}
			context.next();
		});
		Map<String, Object> current = new HashMap<>();
		current.put("LEVEL", 0.8);
		current.put("LEVEL_STATUS", "NORMAL");
		current.put("LEVEL_2", 0.5);
		current.put("LEVEL_2_STATUS", "NORMAL");
		// Channel 3 of the blind gets current values, so a write to channel 4 has a LEVEL_2 it can
		// keep.
		server.addDevice(BLIND, "ABCDEF", 1, 274).getChannel(3).setParameterValues(current);

		client.execute("setValue", new Object[] { BLIND + ":4", "LEVEL", 0.3 });
		JsonObject command;
		// Commands for other devices may arrive too, so the loop polls until one names the blind
		// and fails if none comes within 10 s.
		do {
			command = commands.poll(10, TimeUnit.SECONDS);
			assertTrue("no value set command", command != null);
		} while (!BLIND.equals(command.getString("device.id")));
		// The command carries the written LEVEL 0.3 together with the current LEVEL_2 of 0.5 from
		// channel 3.
		assertEquals(0.3, command.getJsonObject("values").getDouble("LEVEL"), 1e-9);
		assertEquals(0.5, command.getJsonObject("values").getDouble("LEVEL_2"), 1e-9);
	}

	/**
	 * Returns null instead of throwing when getValue faults, so callers can poll until a value is
	 * reported.
	 */
	private Object value(String address, String key) throws XmlRpcException {
		try {
			return client.execute("getValue", new Object[] { address, key });
		} catch (XmlRpcException e) {
			return null; // not reported yet
		}
	}

	/**
	 * Passes only if the call faults with the given code, and uses the fault message as the
	 * assertion message.
	 */
	private void assertFault(int code, String method, Object... parameters) {
		try {
			client.execute(method, parameters);
			fail(method + " did not fail");
		} catch (XmlRpcException e) {
			assertEquals(e.getMessage(), code, e.code);
		}
	}

}
