package de.eq3.cbcs.legacy.communication.rpc;

/**
 * An RPC fault to be returned to the RPC client: a fault code and a message.
 */
public class RpcRemoteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int faultCode;

	/**
	 * @param faultCode
	 *            the RPC fault code
	 * @param message
	 *            the fault message
	 */
	public RpcRemoteException(int faultCode, String message) {
		super(message);
		this.faultCode = faultCode;
	}

	/**
	 * @return the RPC fault code
	 */
	public int getFaultCode() {
		return faultCode;
	}
}
