package de.eq3.cbcs.lib.lanrouting.util;

import io.vertx.core.shareddata.Shareable;

/**
 * What the LAN routing knows about one router access point: its master, where it was last heard from, when, and the
 * last routing sequence number received from it. Value of the shared map
 * "devicemanagement.hmip.accesspoint.router.meta.data".
 */
public class RoutingMetaData implements Shareable {

	private final String accessPointId;
	private final String masterAccessPointId;
	private final byte[] masterAddress;
	private volatile String host;
	private final int port;
	private volatile long sequenceNumber = -1;
	private volatile long lastSeen;

	/**
	 * Creates the meta data of a router; the sequence number is unknown (-1).
	 *
	 * @param accessPointId
	 *            the SGTIN of the router
	 * @param masterAccessPointId
	 *            the SGTIN of its master (primary) access point
	 * @param masterAddress
	 *            the radio address of the master
	 * @param host
	 *            the IP address the router sends from
	 * @param port
	 *            the UDP port the router sends from
	 */
	public RoutingMetaData(String accessPointId, String masterAccessPointId, byte[] masterAddress, String host,
			int port) {
		this.accessPointId = accessPointId;
		this.masterAccessPointId = masterAccessPointId;
		this.masterAddress = masterAddress;
		this.host = host;
		this.port = port;
	}

	/**
	 * @return the SGTIN of the router
	 */
	public String getAccessPointId() {
		return accessPointId;
	}

	/**
	 * @return the SGTIN of the master access point
	 */
	public String getMasterAccessPointId() {
		return masterAccessPointId;
	}

	/**
	 * @return the radio address of the master access point
	 */
	public byte[] getMasterAddress() {
		return masterAddress;
	}

	/**
	 * @return the IP address of the router
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host
	 *            the IP address the router now sends from
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the UDP port of the router
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return the last routing sequence number received, -1 if unknown
	 */
	public long getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * @param sequenceNumber
	 *            the routing sequence number just received
	 */
	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * @return when the router was last heard from (ms since the epoch)
	 */
	public long getLastSeen() {
		return lastSeen;
	}

	/**
	 * @param lastSeen
	 *            when the router was last heard from (ms since the epoch)
	 */
	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}
}
