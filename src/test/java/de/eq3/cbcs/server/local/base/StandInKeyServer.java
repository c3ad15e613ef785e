package de.eq3.cbcs.server.local.base;

/**
 * Test fixture: the key server stand-in (stubs/key-server) on a free port of this machine, knowing one master key
 * for every access point.
 */
public class StandInKeyServer extends StandInProcess {

	private final int port;

	/**
	 * @param accessPointKey
	 *            the access points' master key (32 hex digits)
	 */
	public StandInKeyServer(String accessPointKey) {
		// The port is chosen before the process starts, so that url() can name it.
		this(freePort(), accessPointKey);
	}

	private StandInKeyServer(int port, String accessPointKey) {
		// "*=" gives the one key to every access point; the first argument is the ready text that
		// StandInProcess waits for.
		super("key server stand-in ready", "java", "stubs/key-server/KeyServerStandIn.java", "--port",
				String.valueOf(port), "--ap-key", "*=" + accessPointKey);
		this.port = port;
	}

	/**
	 * @return the value of "KeyServer.Url"
	 */
	public String url() {
		return "http://localhost:" + port + "/keyserver";
	}
}
