package de.eq3.ccu.hmip.accesspoint.http.service.internal;

/**
 * An access point as the access point settings pages show it. Values may be null.
 */
public class HttpAccessPoint {

	private final String id;
	private String name;
	private String type;
	private String ip;
	private String version;
	private String versionCoprocessor;
	private boolean active;
	private boolean primary;

	/**
	 * @param id
	 *            the SGTIN of the access point
	 */
	public HttpAccessPoint(String id) {
		this.id = id;
	}

	/**
	 * @param id
	 *            the SGTIN of the access point
	 * @param type
	 *            the device type
	 */
	public HttpAccessPoint(String id, String type) {
		this.id = id;
		this.type = type;
	}

	/**
	 * @return the SGTIN
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the name given by the user
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name given by the user
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the device type, e.g. "HmIP-HAP"
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the device type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the IP address, "" if not a LAN access point
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * @param ip
	 *            the IP address
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * @return the application firmware version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the application firmware version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the coprocessor firmware version
	 */
	public String getVersionCoprocessor() {
		return versionCoprocessor;
	}

	/**
	 * @param versionCoprocessor
	 *            the coprocessor firmware version
	 */
	public void setVersionCoprocessor(String versionCoprocessor) {
		this.versionCoprocessor = versionCoprocessor;
	}

	/**
	 * @return whether the access point is connected or an active router
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param active
	 *            whether the access point is connected or an active router
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @return whether it is the primary access point (not a router)
	 */
	public boolean isPrimary() {
		return primary;
	}

	/**
	 * @param primary
	 *            whether it is the primary access point
	 */
	public void setPrimary(boolean primary) {
		this.primary = primary;
	}
}
