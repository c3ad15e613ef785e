package de.eq3.tools.liblandevice.utils;

import java.net.InetAddress;

/**
 * The IPv4 configuration of a LAN device: address, netmask, gateway and whether it uses DHCP.
 */
public class IPConfiguration {

	private final InetAddress ipAddress;
	private final InetAddress netmask;
	private final InetAddress gateway;
	private final boolean dhcp;

	/**
	 * @param ipAddress
	 *            the device's address
	 * @param netmask
	 *            the netmask
	 * @param gateway
	 *            the default gateway
	 * @param dhcp
	 *            whether the device takes its configuration from DHCP
	 */
	public IPConfiguration(InetAddress ipAddress, InetAddress netmask, InetAddress gateway, boolean dhcp) {
		this.ipAddress = ipAddress;
		this.netmask = netmask;
		this.gateway = gateway;
		this.dhcp = dhcp;
	}

	/** @return the device's address */
	public InetAddress getIpAddress() {
		return ipAddress;
	}

	/** @return the netmask */
	public InetAddress getNetmask() {
		return netmask;
	}

	/** @return the default gateway */
	public InetAddress getGateway() {
		return gateway;
	}

	/** @return whether the device takes its configuration from DHCP */
	public boolean isDhcp() {
		return dhcp;
	}
}
