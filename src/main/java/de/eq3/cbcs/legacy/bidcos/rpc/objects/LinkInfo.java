package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import java.util.Objects;

/**
 * The BidCos link struct returned by getLinks: the NAME and DESCRIPTION of getLinkInfo, with the link's ends. Two links
 * are equal if SENDER and RECEIVER are equal.
 */
public class LinkInfo extends LinkShortInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * @param sender
	 *            the SENDER channel address
	 */
	public void setSender(String sender) {
		put("SENDER", sender);
	}

	/**
	 * @param receiver
	 *            the RECEIVER channel address
	 */
	public void setReceiver(String receiver) {
		put("RECEIVER", receiver);
	}

	/**
	 * @param flags
	 *            the FLAGS of the link
	 */
	public void setFlags(int flags) {
		put("FLAGS", flags);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LinkInfo)) {
			return false;
		}
		LinkInfo other = (LinkInfo) o;
		return Objects.equals(get("SENDER"), other.get("SENDER")) && Objects.equals(get("RECEIVER"), other.get("RECEIVER"));
	}

	@Override
	public int hashCode() {
		return Objects.hash(get("SENDER"), get("RECEIVER"));
	}
}
