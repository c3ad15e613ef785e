package de.eq3.cbcs.server.local.base.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicCommandDTO;
import de.eq3.cbcs.server.local.base.LocalServerBase;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The job of issue 4: the server from the sample properties runs the radio module stand-in
 * (stubs/radio-module/start.sh, needs socat) as its local access point, and transactions (queued directly and
 * through the transaction subsystem) on a simulated HmIP-PSM behind it.
 */
public class AdapterInitializationTest {

	private static final String SGTIN = "3014F711A000000000000042";
	private static final String DEVICE_ADDRESS = "123456";
	private static final String DEVICE_ID = "3014F711A0000000000PSM01";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File moduleDirectory;
	private TestServer server;
	private final BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<>();

	/** Gives the test the server's Vert.x. */
	private static class TestServer extends LocalServerBase {
		TestServer(Properties properties) {
			super(properties);
		}

		Vertx vertx() {
			return vertx;
		}
	}

	@Before
	public void setUp() throws Exception {
		moduleDirectory = folder.newFolder("radio-module");
		Process start = new ProcessBuilder("stubs/radio-module/start.sh", moduleDirectory.getPath(), "--application",
				"--device", DEVICE_ADDRESS, "--sgtin", SGTIN).redirectErrorStream(true).start();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = start.getInputStream()) {
			for (int b; (b = in.read()) >= 0;) {
				bytes.write(b);
			}
		}
		String output = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
		assertEquals("start.sh: " + output, 0, start.waitFor());

		Properties properties = new Properties();
		try (InputStream in = new FileInputStream("config/localserver.properties")) {
			properties.load(in);
		}
		properties.setProperty("Adapter.1.Type", "HMIP-TRX");
		properties.setProperty("Adapter.1.Port", output);
		properties.setProperty("Persistence.Home", folder.newFolder("data").getPath());
		server = new TestServer(properties);
		assertTrue(server.start());
		server.vertx().eventBus().<JsonObject>consumer("backend.notification.hmip", m -> notifications.add(m.body()));
	}

	@After
	public void tearDown() throws Exception {
		if (server != null) {
			server.stop();
		}
		File pidFile = new File(moduleDirectory, "socat.pid");
		if (pidFile.exists()) {
			String pid = new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.US_ASCII).trim();
			new ProcessBuilder("kill", pid).start().waitFor();
		}
	}

	@Test
	public void runsTransactionsThroughTheRadioModule() throws Exception {
		Vertx vertx = server.vertx();
		ShareableHMIPAccessPoint accessPoint = vertx.sharedData()
				.<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(SGTIN);
		assertNotNull("access point of the module's SGTIN", accessPoint);
		assertEquals("HMIP_TRX_App", accessPoint.getIdentifyString());
		assertNotNull(vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter").get(SGTIN));
		assertTrue(new File(folder.getRoot(), "data/" + SGTIN + ".ap").exists());

		// inclusion is another job: the device is entered directly
		DeviceType psm = vertx.sharedData()
				.<DeviceTypeMapKey, ShareableDeviceTypeList>getLocalMap("devicemanagement.hmip.devicetypes")
				.get(new DeviceTypeMapKey(1, 262)).get(0);
		ShareableHMIPDevice device = new ShareableHMIPDevice(DEVICE_ID,
				(HMIPDeviceDescription) psm.getDeviceDescription(), DEVICE_ADDRESS, psm);
		vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").put(DEVICE_ID, device);
		accessPoint.addDevice(device);

		run(vertx, accessPoint, TransactionTaskFactory.createRequestStatusTransaction(device, accessPoint, "test", 42, 3));
		assertEquals(false, awaitStatus().getJsonObject("values").getValue("STATE"));
		awaitAck(42);

		run(vertx, accessPoint, TransactionTaskFactory.createDirectExecutionTransaction(device, accessPoint, (byte) 3,
				Collections.<String, Object>singletonMap("STATE", true), "test", 43, null));
		assertEquals(true, awaitStatus().getJsonObject("values").getValue("STATE"));
		awaitAck(43);

		run(vertx, accessPoint, TransactionTaskFactory.createRequestStatusTransaction(device, accessPoint, "test", 44, 3));
		assertEquals(true, awaitStatus().getJsonObject("values").getValue("STATE"));
		awaitAck(44);

		vertx.eventBus().send("transaction.subsystem", new TransactionSubsystemDynamicCommandDTO(SGTIN, DEVICE_ID,
				TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_START_CONFIG, "test", 45, 3).toJson());
		JsonObject configuration = await(n -> n.getInteger("notification.type") == BackendNotificationType.RESPONSE_CONFIG_DATA
				.getValue() && n.getInteger("request.id") == 45);
		assertEquals(1, ((Number) configuration.getJsonObject("values").getValue("LOGIC_COMBINATION")).intValue());
		awaitAck(45);
	}

	private static void run(Vertx vertx, ShareableHMIPAccessPoint accessPoint, Transaction transaction) {
		if (accessPoint.getTransactionManager().addTransaction(transaction)) {
			vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
		}
	}

	private JsonObject awaitStatus() throws InterruptedException {
		return await(n -> n.getInteger("notification.type") == BackendNotificationType.RECEIVED_STATUS_DATA.getValue()
				&& DEVICE_ID.equals(n.getString("device.id")) && n.getInteger("channel.index") == 3);
	}

	private void awaitAck(int requestId) throws InterruptedException {
		await(n -> n.getInteger("notification.type") == BackendNotificationType.RESPONSE_ACK.getValue()
				&& n.getInteger("request.id") == requestId && "test".equals(n.getString("caller.id")));
	}

	private JsonObject await(Predicate<JsonObject> wanted) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		for (JsonObject n; (n = notifications.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (wanted.test(n)) {
				return n;
			}
		}
		throw new AssertionError("notification not received in time");
	}
}
