package de.eq3.cbcs.server.local.base;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.rules.ExternalResource;

/**
 * Test fixture: a stand-in of stubs/ as a process, ready once it prints a line containing the given text.
 */
public class StandInProcess extends ExternalResource {

	private final String ready;
	private final String[] command;
	private Process process;

	/**
	 * @param ready
	 *            text of the line that says the stand-in is ready
	 * @param command
	 *            the command line
	 */
	public StandInProcess(String ready, String... command) {
		this.ready = ready;
		this.command = command;
	}

	@Override
	protected void before() throws Throwable {
		// Error output is merged into standard output, so the ready text may come from either one.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line;
		// Reads lines until one contains the ready text; end of output first leaves line null.
		while ((line = out.readLine()) != null && !line.contains(ready)) {
			// starting
		}
		assertTrue(Arrays.toString(command) + " did not start", line != null);
		// Further output is read and thrown away, so the process never blocks on a full pipe.
		Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
		drain.setDaemon(true);
		drain.start();
	}

	@Override
	protected void after() {
		// Only asks the process to end, without waiting for it.
		process.destroy();
	}

	/**
	 * @return a free TCP port of this machine
	 */
	public static int freePort() {
		// Port 0 lets the system pick a free port; the socket is closed on return, so the port is
		// free but not held.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
