package de.eq3.cbcs.server.local.base;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.rules.ExternalResource;

/**
 * Test fixture: the key server stand-in (stubs/key-server) on a free port of this machine, knowing one master key
 * for every access point.
 */
public class StandInKeyServer extends ExternalResource {

	private final String accessPointKey;
	private final int port;
	private Process process;

	/**
	 * @param accessPointKey
	 *            the access points' master key (32 hex digits)
	 */
	public StandInKeyServer(String accessPointKey) {
		this.accessPointKey = accessPointKey;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the value of "KeyServer.Url"
	 */
	public String url() {
		return "http://localhost:" + port + "/keyserver";
	}

	@Override
	protected void before() throws Throwable {
		process = new ProcessBuilder("java", "stubs/key-server/KeyServerStandIn.java", "--port", String.valueOf(port),
				"--ap-key", "*=" + accessPointKey).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("key server stand-in ready")) {
			// compiling
		}
		assertTrue("key server stand-in did not start", line != null);
		Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
		drain.setDaemon(true);
		drain.start();
	}

	@Override
	protected void after() {
		process.destroy();
	}
}
