package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * Receives the radio module's answers to the commands of a {@link HomeMaticIPTRXCommAdapter}.
 */
public interface IResponseListener {

	/**
	 * The module answered a command. Called on the adapter's reader thread; every listener gets every answer and
	 * picks its own by access point, subsystem and transaction id.
	 *
	 * @param response
	 *            the answer
	 */
	void responseReceived(HMIPTRXCommAdapterResponse response);
}
