package de.eq3.cbcs.hmipcommand;

/**
 * Task: ask the radio coprocessor of the (master) access point for the connection
 * (key exchange) data of a LAN router that connects to it.
 */
public class GetConnectionDataCommand extends AbstractCommand {

	private static final long TIMEOUT = 5 * 1000L;

	private final byte[] accessPointNonce;
	private final byte[] accessPointMic;
	private final byte[] webSocketKey;
	private final String routerSgtin;

	/**
	 * @param accessPointNonce
	 *            the router's nonce
	 * @param accessPointMic
	 *            the router's MIC
	 * @param webSocketKey
	 *            the key of the router's connection
	 * @param routerSgtin
	 *            the router's SGTIN
	 */
	public GetConnectionDataCommand(byte[] accessPointNonce, byte[] accessPointMic, byte[] webSocketKey,
			String routerSgtin) {
		super(CommandTypes.HM_GET_CONNECTION_DATA, TIMEOUT);
		this.accessPointNonce = accessPointNonce;
		this.accessPointMic = accessPointMic;
		this.webSocketKey = webSocketKey;
		this.routerSgtin = routerSgtin;
	}

	/**
	 * @return the router's nonce
	 */
	public byte[] getAccessPointNonce() {
		return accessPointNonce;
	}

	/**
	 * @return the router's MIC
	 */
	public byte[] getAccessPointMic() {
		return accessPointMic;
	}

	/**
	 * @return the key of the router's connection
	 */
	public byte[] getWebSocketKey() {
		return webSocketKey;
	}

	/**
	 * @return the router's SGTIN
	 */
	public String getRouterSgtin() {
		return routerSgtin;
	}

	@Override
	public String toString() {
		return "GetConnectionDataCommand [" + routerSgtin + "]";
	}
}
