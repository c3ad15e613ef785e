/*
 * Feeds lines into EventBusConsole through a pipe, as if typed, against a StandInServer with one
 * access point and an added switch, then polls the captured output for the expected answers. All
 * three first lines are typed before anything is awaited. Each awaitLine searches the whole
 * output, so the order of the answers does not matter.
 */
package de.eq3.cbcs.vertx.eventbus.shell;

import de.eq3.cbcs.server.local.base.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * Typed lines reach the running server through the console, and its answers are printed.
 */
public class EventBusConsoleTest {

	private static final String SGTIN = "3014F711A000000000000042";
	private static final String SWITCH = "3014F711A0000000000PSM0C";

	private final TemporaryFolder folder = new TemporaryFolder();
	private final StandInServer server = new StandInServer(folder, SGTIN, "--device", "123456");

	/**
	 * Outer rules start first and stop last, so the temporary folder exists for the server's whole
	 * life.
	 */
	@Rule
	public RuleChain rules = RuleChain.outerRule(folder).around(server);

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Test
	public void runsTypedCommands() throws Exception {
		server.addDevice(SWITCH, "123456", 1, 262);
		PipedInputStream in = new PipedInputStream();
		PrintStream typed = new PrintStream(new PipedOutputStream(in), true);
		new EventBusConsole(server.vertx(), in, new PrintStream(printed, true)).start();

		typed.println("frobnicate");
		typed.println("get " + SGTIN + " " + SWITCH + " zz");
		typed.println("set " + SGTIN + " " + SWITCH + " 3 STATE=true");
		awaitLine("unknown command: frobnicate");
		awaitLine("  set <ap> <device> <channel> NAME=value\\.\\.\\.");
		awaitLine("usage: get <ap> <device> <channel>");
		// The lookaheads let the JSON fields come in any order, but the set's answer must name the
		// switch and hold STATE true inside values.
		awaitLine("\\{(?=.*\"device.id\":\"" + SWITCH + "\")(?=.*\"values\":\\{[^}]*\"STATE\":true).*");

		typed.println("accesspoints");
		// group(1) is the request id printed when the command is sent; the next pattern matches
		// only the answer to that request, and \b keeps id 12 from matching 123.
		String requestId = awaitLine("accesspoints: request.id (\\d+)").group(1);
		awaitLine("\\{(?=.*\"request.id\":" + requestId + "\\b)(?=.*\"" + SGTIN + "\").*");
	}

	/** @return the match of a printed line (or lines) within 15 s */
	private Matcher awaitLine(String regex) throws InterruptedException {
		// MULTILINE makes ^ and $ match at each line break, so a regex must cover whole printed
		// lines.
		Pattern pattern = Pattern.compile("^" + regex + "$", Pattern.MULTILINE);
		// Polls every 100 ms for up to 15 s; on failure the message includes everything printed so
		// far.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			Matcher matcher = pattern.matcher(printed.toString());
			if (matcher.find()) {
				return matcher;
			}
		}
		throw new AssertionError("not printed: " + regex + "\n" + printed);
	}
}
