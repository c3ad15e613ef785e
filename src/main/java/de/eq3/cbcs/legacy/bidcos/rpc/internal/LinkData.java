package de.eq3.cbcs.legacy.bidcos.rpc.internal;

/**
 * The user-given name and description of a link.
 */
public class LinkData {

	private final String name;
	private final String description;

	/**
	 * @param name
	 *            the name, "" if none
	 * @param description
	 *            the description, "" if none
	 */
	public LinkData(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * @return the name, "" if none
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the description, "" if none
	 */
	public String getDescription() {
		return description;
	}
}
