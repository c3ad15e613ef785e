package de.eq3.tools.liblandevice;

import de.eq3.tools.liblandevice.utils.UdpDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Finds LAN devices with the DISCOVER command of the LAN device protocol (see the package description), sent to the
 * discovery target: by default the broadcast address 255.255.255.255, port {@value #DEFAULT_PORT}.
 */
public final class DeviceFinder {

	/** The default UDP port of discovery and of the devices. */
	public static final int DEFAULT_PORT = 43439;

	private static volatile String targetHost = "255.255.255.255";
	private static volatile int targetPort = DEFAULT_PORT;

	private DeviceFinder() {
	}

	/**
	 * Sets where discovery requests go, e.g. another broadcast address or a single host.
	 *
	 * @param host
	 *            host name or address
	 * @param port
	 *            UDP port
	 */
	public static void setDiscoveryTarget(String host, int port) {
		targetHost = host;
		targetPort = port;
	}

	/**
	 * Sends one discovery request and collects the answers until the timeout is over.
	 *
	 * @param timeoutMs
	 *            how long to collect answers, in ms
	 * @param typePattern
	 *            the device types to keep, a glob (<code>*</code> any characters, <code>?</code> one), case-insensitive,
	 *            e.g. "eQ3-*"
	 * @return the devices that answered, one per serial number, in the order of their answers
	 * @throws IOException
	 *             if the target cannot be resolved or the request cannot be sent
	 */
	public static List<UdpDevice> listCubes(int timeoutMs, String typePattern) throws IOException {
		Pattern pattern = Pattern.compile(("\\Q" + typePattern + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"),
				Pattern.CASE_INSENSITIVE);
		Map<String, UdpDevice> devices = new LinkedHashMap<>();
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			int id = LanDeviceUtils.RANDOM.nextInt();
			byte[] request = LanDeviceUtils.header(LanDeviceUtils.DISCOVER, id);
			socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(targetHost), targetPort));
			long deadline = System.currentTimeMillis() + timeoutMs;
			byte[] buffer = new byte[LanDeviceUtils.MAX_DATAGRAM];
			for (long left; (left = deadline - System.currentTimeMillis()) > 0;) {
				socket.setSoTimeout((int) left);
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					break;
				}
				ByteBuffer answer = LanDeviceUtils.answer(packet, LanDeviceUtils.DISCOVER, id);
				try {
					UdpDevice device = answer == null || answer.get() != LanDeviceUtils.OK ? null : new UdpDevice(LanDeviceUtils.readString(answer),
							LanDeviceUtils.readString(answer), LanDeviceUtils.readString(answer),
							(InetSocketAddress) packet.getSocketAddress());
					if (device != null && pattern.matcher(device.getType()).matches()) {
						devices.put(device.getSerialNumber(), device);
					}
				} catch (BufferUnderflowException e) {
					// malformed answer: ignored
				}
			}
		}
		return new ArrayList<>(devices.values());
	}
}
