package de.eq3.cbcs.server.core.devicemanagement;

import io.vertx.core.shareddata.Shareable;

/**
 * An entry of the access point black list (LocalMap "server.hmip.core.access.point.blacklist", by access point id):
 * a black listed access point is refused.
 */
public class ShareableAccessPointBlackListItem implements Shareable {

	private final String reason;
	private final long timestamp;

	/**
	 * @param reason
	 *            why the access point is black listed
	 * @param timestamp
	 *            when it was black listed (ms since the epoch)
	 */
	public ShareableAccessPointBlackListItem(String reason, long timestamp) {
		this.reason = reason;
		this.timestamp = timestamp;
	}

	/**
	 * @return why the access point is black listed
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * @return when it was black listed (ms since the epoch)
	 */
	public long getTimestamp() {
		return timestamp;
	}
}
