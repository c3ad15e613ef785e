package de.eq3.ccu.http.service;

import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.lib.util.Eq3Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the CCU WebUI's session service whether a session id is alive: GET
 * <code>&lt;WebUI.Session.Url&gt;?sid=&lt;sid&gt;</code>, alive iff it answers 200. Blocks up to
 * {@link #TIMEOUT_MS} twice (connect, read); for worker threads.
 */
public class SessionVerifier {

	/**
	 * Connect and read timeout of the session service call.
	 */
	public static final int TIMEOUT_MS = 2000;

	private static final Eq3Logger logger = new Eq3Logger(SessionVerifier.class);
	private static final SessionVerifier INSTANCE = new SessionVerifier();

	private SessionVerifier() {
	}

	/**
	 * @return the verifier
	 */
	public static SessionVerifier getInstance() {
		return INSTANCE;
	}

	/**
	 * Checks a session id.
	 *
	 * @param sid
	 *            the session id of the request
	 * @return true if the session service knows the id; false if it is null or empty, or the service says no, is
	 *         not configured ("WebUI.Session.Url") or not reachable
	 */
	public boolean isSessionAlive(String sid) {
		String url = ServiceProperties.get("WebUI.Session.Url", "");
		if (sid == null || sid.isEmpty() || url.isEmpty()) {
			return false;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + "sid="
					+ URLEncoder.encode(sid, "UTF-8")).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			logger.error("Could not ask the WebUI session service " + url, e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
