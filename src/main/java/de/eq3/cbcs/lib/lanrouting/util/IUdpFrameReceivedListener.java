package de.eq3.cbcs.lib.lanrouting.util;

/**
 * Gets the datagrams the LAN routing UDP server receives.
 */
public interface IUdpFrameReceivedListener {

	/**
	 * @param sourceHost
	 *            the sender's IP address
	 * @param sourcePort
	 *            the sender's UDP port
	 * @param frameData
	 *            the datagram
	 */
	void onFrameReceived(String sourceHost, int sourcePort, byte[] frameData);
}
