package de.eq3.cbcs.server.local.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Test fixture: the radio module stand-in (stubs/radio-module/start.sh, needs socat) and the server of the sample
 * properties with the module as its local access point; the notifications on "backend.notification.hmip" are
 * collected. With a first module option "ws://..." the stand-in is a remote access point instead, started after the
 * server, and the server has no local one.
 */
public class StandInServer extends ExternalResource {

	private final TemporaryFolder folder;
	private final String sgtin;
	private final String[] moduleOptions;
	/**
	 * Filled from the moment the server has started; await takes notifications out, including the
	 * ones it skips.
	 */
	private final BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<>();
	/**
	 * Applied after every other setting, so they win over the sample and over this fixture's own
	 * values.
	 */
	private final Properties overrides = new Properties();
	private File moduleDirectory;
	private Server server;
	private Process accessPointStandIn;
	private String modulePort;

	/** Gives the test the server's Vert.x. */
	private static class Server extends LocalServerBase {
		Server(Properties properties) {
			super(properties);
		}
	}

	/**
	 * @param folder
	 *            the test's temporary folder (a rule that runs before this one)
	 * @param sgtin
	 *            the module's SGTIN
	 * @param moduleOptions
	 *            further options of the stand-in, e.g. "--device", "123456"
	 */
	public StandInServer(TemporaryFolder folder, String sgtin, String... moduleOptions) {
		this.folder = folder;
		this.sgtin = sgtin;
		this.moduleOptions = moduleOptions;
	}

	/**
	 * Sets a property of the server over the sample's.
	 *
	 * @return this fixture
	 */
	public StandInServer with(String key, String value) {
		overrides.setProperty(key, value);
		return this;
	}

	@Override
	protected void before() throws Throwable {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream("config/localserver.properties")) {
			properties.load(in);
		}
		// Needs the TemporaryFolder rule to have run already, which is why it must be the outer
		// rule.
		moduleDirectory = folder.newFolder("radio-module");
		boolean remote = moduleOptions.length > 0 && moduleOptions[0].startsWith("ws://");
		if (remote) {
			// Without adapter 1 the server has no local access point.
			properties.remove("Adapter.1.Type");
			properties.remove("Adapter.1.Port");
		} else {
			List<String> command = new ArrayList<>(Arrays.asList("stubs/radio-module/start.sh",
					moduleDirectory.getPath(), "--application", "--sgtin", sgtin));
			command.addAll(Arrays.asList(moduleOptions));
			Process start = new ProcessBuilder(command).redirectErrorStream(true).start();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Reads until start.sh closes its output; the whole output, trimmed, is taken as the
			// serial port, so on success the script must print nothing else.
			try (InputStream in = start.getInputStream()) {
				for (int b; (b = in.read()) >= 0;) {
					bytes.write(b);
				}
			}
			String output = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
			// A nonzero exit fails the test, and the message shows what the script printed.
			assertEquals("start.sh: " + output, 0, start.waitFor());
			properties.setProperty("Adapter.1.Type", "HMIP-TRX");
			properties.setProperty("Adapter.1.Port", output);
			modulePort = output;
		}
		// Persistence goes into the temporary folder, so each test starts with no stored data.
		properties.setProperty("Persistence.Home", new File(folder.getRoot(), "data").getPath());
		properties.setProperty("LanRouting.Port", "0");
		// Overrides go last so they can replace even the adapter and persistence settings above.
		properties.putAll(overrides);
		server = new Server(properties);
		assertTrue(server.start());
		// Registered after start, so notifications sent while the server starts are not collected.
		vertx().eventBus().<JsonObject>consumer("backend.notification.hmip", m -> notifications.add(m.body()));
		if (remote) {
			List<String> command = new ArrayList<>(Arrays.asList("java", "stubs/radio-module/RadioModuleStandIn.java",
					moduleOptions[0], "--sgtin", sgtin));
			command.addAll(Arrays.asList(moduleOptions).subList(1, moduleOptions.length));
			// The output goes to a file, so no thread has to drain it.
			accessPointStandIn = new ProcessBuilder(command).redirectErrorStream(true)
					.redirectOutput(new File(moduleDirectory, "module.log")).start();
		}
	}

	@Override
	protected void after() {
		if (accessPointStandIn != null) {
			accessPointStandIn.destroy();
		}
		if (server != null) {
			server.stop();
		}
		// moduleDirectory is null if before failed before creating it; then the pid file does not
		// exist and nothing is killed.
		File pidFile = new File(moduleDirectory, "socat.pid");
		try {
			if (pidFile.exists()) {
				String pid = new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.US_ASCII).trim();
				// Waits for kill to return, not for socat to exit.
				new ProcessBuilder("kill", pid).start().waitFor();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Stops the server before the fixture ends; the radio module stand-in goes on.
	 */
	public void stopServer() {
		server.stop();
	}

	/**
	 * @return the serial port of the radio module stand-in
	 */
	public String modulePort() {
		return modulePort;
	}

	/**
	 * @return the server's Vert.x
	 */
	public Vertx vertx() {
		return server.vertx;
	}

	/**
	 * @return the module's access point
	 */
	public ShareableHMIPAccessPoint accessPoint() {
		return vertx().sharedData().<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints")
				.get(sgtin);
	}

	/**
	 * Enters a device of the access point directly, as an inclusion would.
	 *
	 * @return the device
	 */
	public ShareableHMIPDevice addDevice(String deviceId, String address, int manufacturerCode, int deviceTypeId) {
		// The type has to be in the device types map; if it is not, the get(0) on null throws.
		DeviceType type = vertx().sharedData()
				.<DeviceTypeMapKey, ShareableDeviceTypeList>getLocalMap("devicemanagement.hmip.devicetypes")
				.get(new DeviceTypeMapKey(manufacturerCode, deviceTypeId)).get(0);
		ShareableHMIPDevice device = new ShareableHMIPDevice(deviceId,
				(HMIPDeviceDescription) type.getDeviceDescription(), address, type);
		device.setInclusionState(InclusionState.INCLUDED);
		// The device is entered both in the global devices map and in the access point.
		vertx().sharedData().getLocalMap("devicemanagement.hmip.devices").put(deviceId, device);
		accessPoint().addDevice(device);
		return device;
	}

	/**
	 * @return the next notification that is wanted, within 15 s
	 */
	public JsonObject await(Predicate<JsonObject> wanted) throws InterruptedException {
		// One deadline of 15 s for the whole search, however many notifications are skipped.
		long end = System.currentTimeMillis() + 15000;
		// Once the deadline has passed, poll gets a timeout of zero or less and returns null when
		// the queue is empty.
		for (JsonObject n; (n = notifications.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (wanted.test(n)) {
				return n;
			}
		}
		throw new AssertionError("notification not received in time");
	}

	/**
	 * @return the next notification of the type to the request
	 */
	public JsonObject await(int notificationType, int requestId) throws InterruptedException {
		return await(n -> n.getInteger("notification.type") == notificationType && n.getInteger("request.id") == requestId);
	}
}
