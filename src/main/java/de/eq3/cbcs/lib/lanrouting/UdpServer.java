package de.eq3.cbcs.lib.lanrouting;

import de.eq3.cbcs.lib.lanrouting.util.IUdpFrameReceivedListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.datagram.DatagramSocket;
import io.vertx.core.datagram.DatagramSocketOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The UDP socket of the LAN routing: bound to "LanRouting.Port" (default 43438) on "LanRouting.Host" (default
 * 0.0.0.0), it hands every datagram to the listeners. Datagrams to the multicast group 224.0.0.2 go to
 * "LanRouting.Multicast.Target" ("host:port") instead when that is set (for tests and stand-ins); only without it
 * the socket joins the group.
 */
public class UdpServer {

	/** The multicast group of the LAN routers. */
	public static final String MULTICAST_GROUP = "224.0.0.2";

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(UdpServer.class);

	private final Vertx vertx;
	private final List<IUdpFrameReceivedListener> listeners = new CopyOnWriteArrayList<>();
	private final String multicastTarget = ServiceProperties.get("LanRouting.Multicast.Target", "");
	private DatagramSocket socket;

	/**
	 * @param vertx
	 *            the Vert.x of the socket
	 */
	public UdpServer(Vertx vertx) {
		this.vertx = vertx;
	}

	/**
	 * @param listener
	 *            gets every datagram received
	 */
	public void addUdpFrameReceivedListener(IUdpFrameReceivedListener listener) {
		listeners.add(listener);
	}

	/**
	 * Opens the socket; binding and joining the group complete asynchronously (failures are logged).
	 */
	public void startReceiveAll() {
		String host = ServiceProperties.get("LanRouting.Host", "0.0.0.0");
		int port = ServiceProperties.getInt("LanRouting.Port", 43438);
		socket = vertx.createDatagramSocket(new DatagramSocketOptions().setReuseAddress(true));
		socket.handler(packet -> {
			for (IUdpFrameReceivedListener listener : listeners) {
				listener.onFrameReceived(packet.sender().host(), packet.sender().port(), packet.data().getBytes());
			}
		});
		socket.listen(port, host, result -> {
			if (result.failed()) {
				logger.error("LAN routing: cannot bind UDP {}:{}", host, port, result.cause());
			} else if (multicastTarget.isEmpty()) {
				logger.info("LAN routing: listening on UDP {}:{}", host, port);
				socket.listenMulticastGroup(MULTICAST_GROUP, joined -> {
					if (joined.failed()) {
						logger.warn("LAN routing: cannot join multicast group {}: {}", MULTICAST_GROUP, joined.cause().toString());
					}
				});
			} else {
				logger.info("LAN routing: listening on UDP {}:{}, multicast goes to {}", host, port, multicastTarget);
			}
		});
	}

	/**
	 * Closes the socket.
	 */
	public void stopReceiveAll() {
		if (socket != null) {
			socket.close();
		}
	}

	/**
	 * Sends a datagram (asynchronously; failures are logged).
	 *
	 * @param data
	 *            the datagram
	 * @param port
	 *            the target port
	 * @param host
	 *            the target host; the multicast group is replaced by "LanRouting.Multicast.Target" if set
	 */
	public void send(byte[] data, int port, String host) {
		if (MULTICAST_GROUP.equals(host) && !multicastTarget.isEmpty()) {
			int colon = multicastTarget.lastIndexOf(':');
			host = multicastTarget.substring(0, colon);
			port = Integer.parseInt(multicastTarget.substring(colon + 1).trim());
		}
		String targetHost = host;
		int targetPort = port;
		socket.send(Buffer.buffer(data), targetPort, targetHost, result -> {
			if (result.failed()) {
				logger.warn("LAN routing: cannot send to {}:{}: {}", targetHost, targetPort, result.cause().toString());
			}
		});
	}
}
