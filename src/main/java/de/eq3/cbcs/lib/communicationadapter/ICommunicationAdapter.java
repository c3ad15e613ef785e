package de.eq3.cbcs.lib.communicationadapter;

import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;

/**
 * The link of an access point to its radio coprocessor, as the writer of the access point's transactions uses it.
 * Every operation returns at once; its result arrives later at the adapter's response listeners (see
 * {@link de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener}) as an
 * {@link de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse} carrying the given access point id and
 * transaction id. An operation throws if it cannot be handed to the coprocessor. Implementations that are put into
 * the LocalMap "localserver.hmip.trx.comm.adapter" must be {@link io.vertx.core.shareddata.Shareable}.
 */
public interface ICommunicationAdapter {

	/**
	 * Sends an HmIP frame to a device (the destination is in the frame's header).
	 *
	 * @param data
	 *            the encoded HmIP frame
	 * @param mode
	 *            the burst mode the receiver needs
	 * @param accessPointId
	 *            the access point
	 * @param transactionId
	 *            the transaction of the task
	 * @throws Exception
	 *             if the frame cannot be handed to the coprocessor
	 */
	void sendProtocolFrame(byte[] data, BurstMode mode, String accessPointId, int transactionId) throws Exception;

	/**
	 * Sets the coprocessor's own radio address.
	 *
	 * @param address
	 *            the 3-byte address as number
	 * @param accessPointId
	 *            the access point
	 * @param transactionId
	 *            the transaction of the task
	 * @throws Exception
	 *             if the command cannot be handed to the coprocessor
	 */
	void setDefaultIP(int address, String accessPointId, int transactionId) throws Exception;

	/**
	 * Asks for the coprocessor's own radio address (response data: an Integer).
	 *
	 * @param accessPointId
	 *            the access point
	 * @param transactionId
	 *            the transaction of the task
	 * @throws Exception
	 *             if the command cannot be handed to the coprocessor
	 */
	void getDefaultIP(String accessPointId, int transactionId) throws Exception;

	/**
	 * Enters a link partner, whose frames the coprocessor then takes.
	 *
	 * @param address
	 *            the 3-byte address of the device, or of the router it is reached through
	 * @param accessPointId
	 *            the access point
	 * @param transactionId
	 *            the transaction of the task
	 * @throws Exception
	 *             if the command cannot be handed to the coprocessor
	 */
	void addLinkPartner(byte[] address, String accessPointId, int transactionId) throws Exception;

	/**
	 * Removes a link partner.
	 *
	 * @param address
	 *            the 3-byte address
	 * @param accessPointId
	 *            the access point
	 * @param transactionId
	 *            the transaction of the task
	 * @throws Exception
	 *             if the command cannot be handed to the coprocessor
	 */
	void removeLinkPartner(byte[] address, String accessPointId, int transactionId) throws Exception;

	/**
	 * Resets the coprocessor to its factory state.
	 *
	 * @param accessPointId
	 *            the access point
	 * @param transactionId
	 *            the transaction of the task
	 * @throws Exception
	 *             if the command cannot be handed to the coprocessor
	 */
	void factoryReset(String accessPointId, int transactionId) throws Exception;

	/**
	 * Asks for the coprocessor's duty cycle (response data: the used share in percent, an Integer).
	 *
	 * @param accessPointId
	 *            the access point
	 * @param transactionId
	 *            the transaction of the task
	 * @throws Exception
	 *             if the command cannot be handed to the coprocessor
	 */
	void getDutyCycle(String accessPointId, int transactionId) throws Exception;

	/**
	 * Asks for the coprocessor's carrier sense level (response data: an Integer).
	 *
	 * @param accessPointId
	 *            the access point
	 * @param transactionId
	 *            the transaction of the task
	 * @throws Exception
	 *             if the command cannot be handed to the coprocessor
	 */
	void getCarrierSense(String accessPointId, int transactionId) throws Exception;

	/**
	 * Sends an OTAU frame in the coprocessor's OTAU interval.
	 *
	 * @param data
	 *            the encoded OTAU frame
	 * @param mode
	 *            the burst mode the receiver needs
	 * @param startNewOtauInterval
	 *            true to start a new OTAU interval with this frame
	 * @param accessPointId
	 *            the access point
	 * @param transactionId
	 *            the transaction of the task
	 * @throws Exception
	 *             if the frame cannot be handed to the coprocessor
	 */
	void sendProtocolFrameOnOtauInterval(byte[] data, BurstMode mode, boolean startNewOtauInterval,
			String accessPointId, int transactionId) throws Exception;

	/**
	 * Stops the coprocessor's OTAU interval.
	 *
	 * @param accessPointId
	 *            the access point
	 * @param transactionId
	 *            the transaction of the task
	 * @throws Exception
	 *             if the command cannot be handed to the coprocessor
	 */
	void cancelOtauInterval(String accessPointId, int transactionId) throws Exception;

	/**
	 * Disconnects the access point.
	 *
	 * @param accessPointId
	 *            the access point
	 * @param transactionId
	 *            the transaction of the task
	 * @throws Exception
	 *             if the access point cannot be disconnected
	 */
	void disconnect(String accessPointId, int transactionId) throws Exception;

	/**
	 * Accepts a joining device with its locally known key: the coprocessor encrypts its network key with the
	 * device's key and sends the inclusion accept.
	 *
	 * @param inclusionRequest
	 *            the device's inclusion request
	 * @param newDeviceAddress
	 *            the address the device gets (3 bytes)
	 * @param joiningDeviceLocalKey
	 *            the device's local key (16 bytes)
	 * @param sequenceNumber
	 *            the device's new MAC sequence number
	 * @param accessPointId
	 *            the access point
	 * @param transactionId
	 *            the transaction of the task
	 * @throws Exception
	 *             if the command cannot be handed to the coprocessor
	 */
	void sendInclusionAcceptWithLocalKey(DeviceInclusionRequestFrame inclusionRequest, byte[] newDeviceAddress,
			byte[] joiningDeviceLocalKey, int sequenceNumber, String accessPointId, int transactionId)
			throws Exception;

	/**
	 * Asks the coprocessor for the connection (key exchange) data of a LAN router that connects to this access
	 * point (response data: the data for the router).
	 *
	 * @param accessPointNonce
	 *            the router's nonce
	 * @param accessPointMic
	 *            the router's MIC
	 * @param webSocketKey
	 *            the key of the router's connection
	 * @param routerSgtin
	 *            the router's SGTIN
	 * @param accessPointId
	 *            the access point
	 * @param transactionId
	 *            the transaction of the task
	 * @throws Exception
	 *             if the command cannot be handed to the coprocessor
	 */
	void getConnectionData(byte[] accessPointNonce, byte[] accessPointMic, byte[] webSocketKey, String routerSgtin,
			String accessPointId, int transactionId) throws Exception;
}
