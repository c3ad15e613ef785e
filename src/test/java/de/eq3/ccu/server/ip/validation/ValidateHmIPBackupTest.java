package de.eq3.ccu.server.ip.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.local.base.StandInKeyServer;
import de.eq3.cbcs.server.local.base.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * The backup validator as its own program, on a backup that the server's persistence wrote, against the radio module
 * stand-in.
 */
public class ValidateHmIPBackupTest {

	private static final String SGTIN = "3014F711A000000000000042";
	private static final String SWITCH = "3014F711A0000000000PSM01";

	private final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The two key servers hold different keys; validating through otherKeyServer is expected to
	 * give exit code 3.
	 */
	private final StandInKeyServer keyServer = new StandInKeyServer("A53C710E9B42D8165FE3278AC46930BD");
	private final StandInKeyServer otherKeyServer = new StandInKeyServer("0123456789ABCDEF0123456789ABCDEF");
	private final StandInServer server = new StandInServer(folder, SGTIN);

	@Rule
	public RuleChain rules = RuleChain.outerRule(folder).around(keyServer).around(otherKeyServer).around(server);

	private File data;

	@Before
	public void writeBackup() throws Exception {
		server.addDevice(SWITCH, "123456", 1, 262);
		// The send has no reply handler, so the loop below watches the data folder for the written
		// files instead.
		server.vertx().eventBus().send("persistence.hmip", new PersistenceDeviceCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE, SWITCH).toJson());
		data = new File(folder.getRoot(), "data");
		// Waits up to 10 s (100 × 100 ms) until both the access point's .apkx file and the
		// switch's .dev file exist.
		for (int i = 0; i < 100 && !(new File(data, SGTIN + ".apkx").exists() && new File(data, SWITCH + ".dev").exists()); i++) {
			Thread.sleep(100);
		}
		server.stopServer();
	}

	@Test
	public void validatesABackupOfThisSystem() throws Exception {
		assertEquals(0, validate(server.modulePort()));
	}

	@Test
	public void givesTheExitCodeOfEachFailedCheck() throws Exception {
		// The steps build on each other: the corrupt device file gives 4, and deleting .apkx gives
		// 1 even with that file still corrupt; deleting .ap as well still gives 1.
		Files.write(new File(data, SWITCH + ".dev").toPath(), new byte[] { 1, 2, 3 });
		assertEquals(4, validate(server.modulePort()));
		assertTrue(new File(data, SGTIN + ".apkx").delete());
		assertEquals(1, validate(server.modulePort()));
		assertTrue(new File(data, SGTIN + ".ap").delete());
		assertEquals(1, validate(server.modulePort()));
	}

	@Test
	public void asksTheKeyServerForAnotherModule() throws Exception {
		File other = folder.newFolder("other");
		Process start = new ProcessBuilder("stubs/radio-module/start.sh", other.getPath(), "--application", "--sgtin",
				"3014F711A000000000000043").start();
		// start.sh is expected to print the new module's port; read returns only when the script's
		// standard output closes.
		String port = read(start.getInputStream()).trim();
		try {
			assertEquals(0, validate(port)); // the key server re-encrypts the backup's network key for this module
			assertEquals(3, validate(port, otherKeyServer)); // it has another key for the backup's access point
		} finally {
			// The pid file written by the script is used in finally, so the second module is
			// killed even when an assertion fails.
			new ProcessBuilder("sh", "-c", "kill $(cat " + other.getPath() + "/socat.pid)").start().waitFor();
		}
	}

	private int validate(String port) throws Exception {
		return validate(port, keyServer);
	}

	private int validate(String port, StandInKeyServer keyServer) throws Exception {
		// The file is rewritten on each call. Persistence.Home is relative, and the folder root is
		// passed with a trailing slash as the validator's second argument.
		File properties = new File(folder.getRoot(), "validate.properties");
		Files.write(properties.toPath(), Arrays.asList("Persistence.Home=data", "Adapter.1.Port=" + port,
				"KeyServer.Url=" + keyServer.url()), StandardCharsets.UTF_8);
		// The validator uses the test JVM's class path, and its output goes to validate.log, so no
		// pipe can fill up and block it.
		Process validator = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				ValidateHmIPBackup.class.getName(), properties.getPath(), folder.getRoot().getPath() + "/")
				.redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "validate.log")).start();
		// waitFor with a timeout returns false while the process still runs, which fails the test
		// instead of hanging it.
		assertTrue("validator did not end", validator.waitFor(60, TimeUnit.SECONDS));
		return validator.exitValue();
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			bytes.write(b);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
