package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException;

/**
 * Creates the RPC faults of the legacy BidCos-RPC interface, with the BidCos
 * fault codes.
 */
public class NotificationUtil {

	private NotificationUtil() {
	}

	/**
	 * @param paramsetType
	 *            the requested paramset type
	 * @return fault -3 "Unknown paramset"
	 */
	public static RpcRemoteException getUnknownParamsetRpcRemoteException(String paramsetType) {
		return new RpcRemoteException(-3, "Unknown paramset: " + paramsetType);
	}

	/**
	 * @param valueKey
	 *            the requested value key
	 * @param unknownParameter
	 *            true if the parameter is unknown, false if only its value is
	 * @return fault -5 "Unknown parameter or value"
	 */
	public static RpcRemoteException getUnknownParameterValueRpcRemoteException(String valueKey,
			boolean unknownParameter) {
		return new RpcRemoteException(-5,
				(unknownParameter ? "Unknown parameter: " : "Unknown value: ") + valueKey);
	}

	/**
	 * @return fault -4 "Device address expected"
	 */
	public static RpcRemoteException getDeviceExpectedException() {
		return new RpcRemoteException(-4, "Device address expected");
	}
}
