package de.eq3.cbcs.lib.hmiptrxcommadapter;

import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.communicationadapter.IFrameReceivedListener;
import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacOption;
import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacRxEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.CommonSubsystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.CommunicationData;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.HmIPSubsystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.LowLevelMacSubsystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.NetworkRoutingSubsystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.SubSystem;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The server's side of an HmIP radio module (coprocessor). Commands go out as frames over an {@link ICommDevice};
 * every command method returns at once, and the module's answer arrives later at the {@link IResponseListener}s as
 * an {@link HMIPTRXCommAdapterResponse} carrying the caller's access point id and transaction id. Listeners are
 * called on the device's reader thread.
 * <p>
 * <b>Framing</b> (this project's own). On the serial line a frame is
 * <code>0xFD | length (2, big endian) | content | CRC-16 (2)</code>, the CRC (CCITT, polynomial 0x1021, start
 * 0xFFFF) taken over length and content; a frame whose length is out of range (3 to 1024) or whose CRC is wrong is
 * refused, logged and dropped ({@link de.eq3.cbcs.lib.commdevice.FrameCodec}). The content is
 * <code>subsystem (1) | sequence number (1) | command (1) | payload</code>. A command carries its subsystem's next
 * sequence number (1 to 255, wrapping to 1); the module answers each command with command code 0x80 (RESPONSE),
 * echoing subsystem and sequence number, and the first payload byte of a RESPONSE is the response code: 0x00 ACK,
 * 0x01 ERROR, 0x02 BUSY, 0x03 INVALID_INPUT, 0x04 ABORT, 0x05 TRX_BUSY, 0x06 CCA_FAILED; data of an ACK follows.
 * Unsolicited events have sequence number 0 and command codes from 0x81. A subsystem has one pending command: a
 * response whose sequence number is not that of the subsystem's last command is dropped. Numbers are big endian.
 * <table>
 * <caption>Subsystems and commands</caption>
 * <tr><th>subsystem</th><th>command</th><th>payload</th><th>ACK data / event payload</th></tr>
 * <tr><td>0x00 common</td><td>0x01 IDENTIFY</td><td>-</td><td>identify string (ASCII, "..._Bl" in the
 * bootloader)</td></tr>
 * <tr><td></td><td>0x02 GET_SGTIN</td><td>-</td><td>SGTIN (12)</td></tr>
 * <tr><td></td><td>0x03 GET_BOOTLOADER_VERSION, 0x04 GET_APPLICATION_VERSION</td><td>-</td><td>major, minor,
 * patch</td></tr>
 * <tr><td></td><td>0x05 START_APPLICATION</td><td>-</td><td>-</td></tr>
 * <tr><td></td><td>0x06 FACTORY_RESET</td><td>-</td><td>- (network key, address, security counter and link
 * partners back to the factory state)</td></tr>
 * <tr><td></td><td>0x07 GET_EXCHANGE_MIC</td><td>-</td><td>nonce (4), MIC (4) of the SGTIN under the module's own
 * key, for the key server</td></tr>
 * <tr><td>0x01 HmIP</td><td>0x01 SET_NETWORK_KEY</td><td>key (16)</td><td>-</td></tr>
 * <tr><td></td><td>0x02 SET_DEFAULT_IP / 0x03 GET_DEFAULT_IP</td><td>address (3) / -</td><td>- / address
 * (3)</td></tr>
 * <tr><td></td><td>0x04 GET_SECURITY_COUNTER / 0x05 SET_SECURITY_COUNTER</td><td>- / counter (4)</td><td>counter
 * (4) / -</td></tr>
 * <tr><td></td><td>0x06 GET_ENCRYPTED_NETWORK_KEY / 0x07 SET_ENCRYPTED_NETWORK_KEY</td><td>- / 36 bytes</td><td>OTK
 * (8), MIC NWK (4), nonce NWK2 (4), NWK2 (16), MIC NWK2 (4), or nothing without a key / -</td></tr>
 * <tr><td></td><td>0x08 GET_LINK_PARTNER_LIST</td><td>-</td><td>address (3) per partner</td></tr>
 * <tr><td></td><td>0x09 ADD_LINK_PARTNER, 0x0A REMOVE_LINK_PARTNER</td><td>address (3)</td><td>-</td></tr>
 * <tr><td></td><td>0x0B SEND_FRAME</td><td>burst mode (1: 0 normal, 1 burst, 2 triple burst), HmIP frame</td>
 * <td>- (ACK: the frame was sent)</td></tr>
 * <tr><td></td><td>0x0C GET_DUTY_CYCLE, 0x0D GET_CARRIER_SENSE</td><td>-</td><td>percent (1): share of the hourly
 * send budget used / share of the last hour the channel was busy</td></tr>
 * <tr><td></td><td>0x0E SEND_FRAME_ON_OTAU_INTERVAL</td><td>burst mode (1), 1 to start a new interval (1), HmIP
 * frame</td><td>- (ERROR if no interval runs and none is started)</td></tr>
 * <tr><td></td><td>0x0F CANCEL_OTAU_INTERVAL</td><td>-</td><td>-</td></tr>
 * <tr><td></td><td>0x10 SEND_INCLUSION_ACCEPT_WITH_LOCAL_KEY</td><td>new address (3), new MAC sequence number (4),
 * local key (16), inclusion request frame</td><td>- (ACK: the accept was sent)</td></tr>
 * <tr><td></td><td>event 0x81 FRAME_RECEIVED</td><td></td><td>RSSI (1, signed dBm), HmIP frame</td></tr>
 * <tr><td>0x03 low level MAC</td><td>0x01 TX_WITH_RX_MODE_SET</td><td>timestamp (2), options (1), frame</td>
 * <td>-</td></tr>
 * <tr><td></td><td>0x02 WAIT_FOR_HMIP_LIVE_OTAU_INFO_FRAME</td><td>timeout ms (2), SGTIN (12)</td><td>-</td></tr>
 * <tr><td></td><td>0x03 RX_MODE_DEFAULT</td><td>-</td><td>-</td></tr>
 * <tr><td></td><td>event 0x81 RX_EVENT</td><td></td><td>timestamp (2), options (1), RSSI (1), frame</td></tr>
 * <tr><td>0x0A network routing</td><td>0x01 GET_ROUTING_KEY</td><td>key base (3)</td><td>routing key (16)</td></tr>
 * <tr><td></td><td>0x02 SEND_ROUTING_PROTOCOL_FRAME</td><td>HmIP frame (from a LAN router)</td><td>- (the module
 * sends it; a frame to the module itself comes back as FRAME_RECEIVED)</td></tr>
 * <tr><td></td><td>0x03 ADD_MULTICAST_FILTER</td><td>address (3)</td><td>-</td></tr>
 * <tr><td></td><td>0x04 ENABLE_ROUTING</td><td>1 on / 0 off</td><td>-</td></tr>
 * <tr><td></td><td>0x05 GET_CONNECTION_DATA</td><td>nonce, MIC, WebSocket key (each length (1) and bytes), router
 * SGTIN (12)</td><td>the connection data for the router</td></tr>
 * <tr><td></td><td>event 0x81 ROUTING_FRAME</td><td></td><td>HmIP frame that routing (when on) hands to the LAN
 * routers: a frame sent to a device behind a LAN router ({@link #addRoutingFrameReceivedListener})</td></tr>
 * </table>
 * {@link #disconnect} sends nothing: a module on a serial line has no connection that the server could end, so it
 * is answered with an ERROR response at once.
 */
public class HomeMaticIPTRXCommAdapter implements ICommunicationAdapter {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HomeMaticIPTRXCommAdapter.class);

	private final CommunicationData commData;

	private final Map<Byte, SubSystem> subsystems = new HashMap<Byte, SubSystem>();

	private final CommonSubsystem commonSubsystem;

	private final HmIPSubsystem hmipSubsystem;

	private final LowLevelMacSubsystem lowLevelMacSubsystem;

	private final NetworkRoutingSubsystem networkRoutingSubsystem;

	/** Guards the connection state between the callers and the reader thread. */
	private final Object lock = new Object();

	/**
	 * Creates the adapter and starts taking the frames of the device.
	 *
	 * @param commDevice
	 *            the link to the radio module
	 */
	public HomeMaticIPTRXCommAdapter(ICommDevice commDevice) {
		this.commData = new CommunicationData(commDevice);
		this.commonSubsystem = register(new CommonSubsystem(this));
		this.hmipSubsystem = register(new HmIPSubsystem());
		this.lowLevelMacSubsystem = register(new LowLevelMacSubsystem());
		this.networkRoutingSubsystem = register(new NetworkRoutingSubsystem());
		commDevice.setFrameListener(this::dispatchFrame);
	}

	private <S extends SubSystem> S register(S subsystem) {
		subsystems.put(subsystem.getSubsystemType(), subsystem);
		return subsystem;
	}

	private void dispatchFrame(byte[] content) {
		ByteBuffer message = ByteBuffer.wrap(content);
		SubSystem subsystem = subsystems.get(message.get());
		if (subsystem == null) {
			logger.warn("AP {}: frame of unknown subsystem dropped: {}", commData.getAccessPointId(),
					ByteArrayUtils.getHexString(content));
			return;
		}
		synchronized (lock) {
			try {
				subsystem.handleMessage(message, commData);
			} catch (BufferUnderflowException e) {
				logger.warn("AP {}: frame too short, dropped: {}", commData.getAccessPointId(),
						ByteArrayUtils.getHexString(content));
			} catch (RuntimeException e) {
				logger.error("AP " + commData.getAccessPointId() + ": frame " + ByteArrayUtils.getHexString(content)
						+ " could not be handled", e);
			}
		}
	}

	/**
	 * Notes the access point and the transaction of a command before it goes out.
	 */
	private void startCommand(SubSystem subsystem, String accessPointId, int transactionId) {
		if (accessPointId != null) {
			commData.setAccessPointId(accessPointId);
		}
		commData.setTransactionID(subsystem.getSubsystemType(), transactionId);
	}

	/**
	 * @return the access point of the radio module as last given to a command, or <code>null</code>
	 */
	public String getAccessPointId() {
		return commData.getAccessPointId();
	}

	/**
	 * @param accessPointId
	 *            the access point of the radio module, put into the responses
	 */
	public void setAccessPointId(String accessPointId) {
		synchronized (lock) {
			commData.setAccessPointId(accessPointId);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// LISTENERS
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * @param listener
	 *            gets the answers to all commands
	 */
	public void addResponseListener(IResponseListener listener) {
		for (SubSystem subsystem : subsystems.values()) {
			subsystem.addResponseListener(listener);
		}
	}

	/**
	 * @param listener
	 *            no longer gets answers
	 */
	public void removeResponseListener(IResponseListener listener) {
		for (SubSystem subsystem : subsystems.values()) {
			subsystem.removeResponseListener(listener);
		}
	}

	/**
	 * @param listener
	 *            gets the identify string whenever the module answers {@link #getIdentify}
	 */
	public void addIdentifyReceivedListener(IIdentifyEventListener listener) {
		commonSubsystem.addIdentifyReceivedListener(listener);
	}

	/**
	 * @param listener
	 *            no longer gets identify strings
	 */
	public void removeIdentifyReceivedListener(IIdentifyEventListener listener) {
		commonSubsystem.removeIdentifyReceivedListener(listener);
	}

	/**
	 * @param listener
	 *            gets the HmIP frames the module receives from devices
	 */
	public void addFrameReceivedListener(IFrameReceivedListener listener) {
		hmipSubsystem.addFrameReceivedListener(listener);
	}

	/**
	 * @param listener
	 *            no longer gets frames
	 */
	public void removeFrameReceivedListener(IFrameReceivedListener listener) {
		hmipSubsystem.removeFrameReceivedListener(listener);
	}

	/**
	 * @param listener
	 *            gets the HmIP frames the module hands to the LAN routing (ROUTING_FRAME events, rssi 0)
	 */
	public void addRoutingFrameReceivedListener(IFrameReceivedListener listener) {
		networkRoutingSubsystem.addRoutingFrameListener(listener);
	}

	/**
	 * @param listener
	 *            no longer gets routing frames
	 */
	public void removeRoutingFrameReceivedListener(IFrameReceivedListener listener) {
		networkRoutingSubsystem.removeRoutingFrameListener(listener);
	}

	/**
	 * @param listener
	 *            gets the raw frames of the low level MAC
	 */
	public void addLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener listener) {
		lowLevelMacSubsystem.addLowLevelMacRxReceivedListener(listener);
	}

	/**
	 * @param listener
	 *            no longer gets raw frames
	 */
	public void removeLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener listener) {
		lowLevelMacSubsystem.removeLowLevelMacRxReceivedListener(listener);
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// COMMON SUBSYSTEM
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Asks for the identify string. Response data: the String; identify listeners get it too.
	 *
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void getIdentify(String accessPointId, int transactionId) throws Exception {
		sendCommon(CommonSubsystem.IDENTIFY, accessPointId, transactionId);
	}

	/**
	 * Asks for the module's SGTIN, for the access point last given. Response data: the SGTIN as upper-case hex
	 * String.
	 *
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void getSGTIN(int transactionId) throws Exception {
		getSGTIN(null, transactionId);
	}

	/**
	 * Asks for the module's SGTIN. Response data: the SGTIN as upper-case hex String.
	 *
	 * @param accessPointId
	 *            the access point of the module, or <code>null</code> to keep the last one
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void getSGTIN(String accessPointId, int transactionId) throws Exception {
		sendCommon(CommonSubsystem.GET_SGTIN, accessPointId, transactionId);
	}

	/**
	 * Asks for the bootloader version. Response data: the String "major.minor.patch".
	 *
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void getBootloaderVersion(String accessPointId, int transactionId) throws Exception {
		sendCommon(CommonSubsystem.GET_BOOTLOADER_VERSION, accessPointId, transactionId);
	}

	/**
	 * Asks for the application version. Response data: the String "major.minor.patch".
	 *
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void getApplicationVersion(String accessPointId, int transactionId) throws Exception {
		sendCommon(CommonSubsystem.GET_APPLICATION_VERSION, accessPointId, transactionId);
	}

	/**
	 * Makes the module leave its bootloader and start the application.
	 *
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void startApplication(String accessPointId, int transactionId) throws Exception {
		sendCommon(CommonSubsystem.START_APPLICATION, accessPointId, transactionId);
	}

	/**
	 * Resets the module to its factory state.
	 *
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	@Override
	public void factoryReset(String accessPointId, int transactionId) throws Exception {
		sendCommon(CommonSubsystem.FACTORY_RESET, accessPointId, transactionId);
	}

	/**
	 * Asks for the module's key exchange nonce and MIC; the response data is a {@link HmIPAdapterMic}.
	 *
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void getExchangeMic(String accessPointId, int transactionId) throws Exception {
		sendCommon(CommonSubsystem.GET_EXCHANGE_MIC, accessPointId, transactionId);
	}

	private void sendCommon(byte command, String accessPointId, int transactionId) throws Exception {
		send(commonSubsystem, command, null, accessPointId, transactionId);
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// HMIP SUBSYSTEM
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Sets the network key.
	 *
	 * @param networkKey
	 *            the 16-byte key
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the key has not 16 bytes or the command cannot be sent
	 */
	public void setNetworkKey(byte[] networkKey, String accessPointId, int transactionId) throws Exception {
		ByteArrayUtils.validateParameterLength(networkKey, 16, "Network key");
		send(hmipSubsystem, HmIPSubsystem.SET_NETWORK_KEY, networkKey, accessPointId, transactionId);
	}

	/**
	 * Sets the module's own radio address.
	 *
	 * @param address
	 *            the 3-byte address, e.g. 0xB12345
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void setDefaultIP(int address, String accessPointId, int transactionId) throws Exception {
		send(hmipSubsystem, HmIPSubsystem.SET_DEFAULT_IP, ByteArrayUtils.getBytes(address, 3), accessPointId,
				transactionId);
	}

	/**
	 * Asks for the module's own radio address. Response data: an Integer.
	 *
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void getDefaultIP(String accessPointId, int transactionId) throws Exception {
		send(hmipSubsystem, HmIPSubsystem.GET_DEFAULT_IP, null, accessPointId, transactionId);
	}

	/**
	 * Asks for the security counter. Response data: a Long.
	 *
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void getSecurityCounter(String accessPointId, int transactionId) throws Exception {
		send(hmipSubsystem, HmIPSubsystem.GET_SECURITY_COUNTER, null, accessPointId, transactionId);
	}

	/**
	 * Sets the security counter.
	 *
	 * @param securityCounter
	 *            the counter, 0 to 0xFFFFFFFF
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the counter is out of range or the command cannot be sent
	 */
	public void setSecurityCounter(Long securityCounter, String accessPointId, int transactionId) throws Exception {
		if (securityCounter == null || securityCounter < 0 || securityCounter > 0xFFFFFFFFL) {
			throw new IllegalArgumentException("Security counter out of range: " + securityCounter);
		}
		send(hmipSubsystem, HmIPSubsystem.SET_SECURITY_COUNTER, ByteArrayUtils.getBytes(securityCounter, 4),
				accessPointId, transactionId);
	}

	/**
	 * Asks for the network key encrypted for a backup. Response data: an {@link EncryptedNetworkKey}, or
	 * <code>null</code> if the module has no network key.
	 *
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void getEncryptedNetworkKey(String accessPointId, int transactionId) throws Exception {
		send(hmipSubsystem, HmIPSubsystem.GET_ENCRYPTED_NETWORK_KEY, null, accessPointId, transactionId);
	}

	/**
	 * Restores the network key from a backup.
	 *
	 * @param encryptedNetworkKey
	 *            the key as {@link #getEncryptedNetworkKey} gave it
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if a part of the key has the wrong length or the command cannot be sent
	 */
	public void setEncryptedNetworkKey(EncryptedNetworkKey encryptedNetworkKey, String accessPointId,
			int transactionId) throws Exception {
		send(hmipSubsystem, HmIPSubsystem.SET_ENCRYPTED_NETWORK_KEY, HmIPSubsystem.encode(encryptedNetworkKey),
				accessPointId, transactionId);
	}

	/**
	 * Asks for the link partners. Response data: a byte[][] of 3-byte addresses.
	 *
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void getLinkPartnerList(String accessPointId, int transactionId) throws Exception {
		send(hmipSubsystem, HmIPSubsystem.GET_LINK_PARTNER_LIST, null, accessPointId, transactionId);
	}

	/**
	 * Adds a link partner.
	 *
	 * @param address
	 *            the partner's 3-byte address
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the address has not 3 bytes or the command cannot be sent
	 */
	public void addLinkPartner(byte[] address, String accessPointId, int transactionId) throws Exception {
		ByteArrayUtils.validateParameterLength(address, 3, "Link partner address");
		send(hmipSubsystem, HmIPSubsystem.ADD_LINK_PARTNER, address, accessPointId, transactionId);
	}

	/**
	 * Removes a link partner.
	 *
	 * @param address
	 *            the partner's 3-byte address
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the address has not 3 bytes or the command cannot be sent
	 */
	public void removeLinkPartner(byte[] address, String accessPointId, int transactionId) throws Exception {
		ByteArrayUtils.validateParameterLength(address, 3, "Link partner address");
		send(hmipSubsystem, HmIPSubsystem.REMOVE_LINK_PARTNER, address, accessPointId, transactionId);
	}

	/**
	 * Sends an HmIP frame to a device (the destination is in the frame's header). An ACK says the frame was sent;
	 * the device's answer comes as a received frame ({@link #addFrameReceivedListener}).
	 *
	 * @param data
	 *            the HmIP frame
	 * @param mode
	 *            the burst mode the device needs
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void sendProtocolFrame(byte[] data, BurstMode mode, String accessPointId, int transactionId)
			throws Exception {
		byte[] payload = new byte[data.length + 1];
		payload[0] = mode.getValue();
		System.arraycopy(data, 0, payload, 1, data.length);
		send(hmipSubsystem, HmIPSubsystem.SEND_FRAME, payload, accessPointId, transactionId);
	}

	/**
	 * Asks for the duty cycle. Response data: the used share of the hourly send budget in percent (Integer).
	 *
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	@Override
	public void getDutyCycle(String accessPointId, int transactionId) throws Exception {
		send(hmipSubsystem, HmIPSubsystem.GET_DUTY_CYCLE, null, accessPointId, transactionId);
	}

	/**
	 * Asks for the carrier sense level. Response data: the busy share of the channel in percent (Integer).
	 *
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	@Override
	public void getCarrierSense(String accessPointId, int transactionId) throws Exception {
		send(hmipSubsystem, HmIPSubsystem.GET_CARRIER_SENSE, null, accessPointId, transactionId);
	}

	/**
	 * Sends an OTAU frame in the module's OTAU interval.
	 *
	 * @param data
	 *            the HmIP frame
	 * @param mode
	 *            the burst mode the device needs
	 * @param startNewOtauInterval
	 *            true to start a new interval with this frame
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	@Override
	public void sendProtocolFrameOnOtauInterval(byte[] data, BurstMode mode, boolean startNewOtauInterval,
			String accessPointId, int transactionId) throws Exception {
		byte[] payload = ByteBuffer.allocate(data.length + 2).put(mode.getValue())
				.put((byte) (startNewOtauInterval ? 1 : 0)).put(data).array();
		send(hmipSubsystem, HmIPSubsystem.SEND_FRAME_ON_OTAU_INTERVAL, payload, accessPointId, transactionId);
	}

	/**
	 * Ends the module's OTAU interval.
	 *
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	@Override
	public void cancelOtauInterval(String accessPointId, int transactionId) throws Exception {
		send(hmipSubsystem, HmIPSubsystem.CANCEL_OTAU_INTERVAL, null, accessPointId, transactionId);
	}

	/**
	 * Has the module send the inclusion accept to a device that joins with its local key; the module encrypts its
	 * network key with that key.
	 *
	 * @param inclusionRequest
	 *            the device's inclusion request
	 * @param newDeviceAddress
	 *            the device's new address (3 bytes)
	 * @param joiningDeviceLocalKey
	 *            the device's local key (16 bytes)
	 * @param sequenceNumber
	 *            the device's new MAC sequence number
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the address or key has the wrong length or the command cannot be sent
	 */
	@Override
	public void sendInclusionAcceptWithLocalKey(DeviceInclusionRequestFrame inclusionRequest, byte[] newDeviceAddress,
			byte[] joiningDeviceLocalKey, int sequenceNumber, String accessPointId, int transactionId)
			throws Exception {
		ByteArrayUtils.validateParameterLength(newDeviceAddress, 3, "New device address");
		ByteArrayUtils.validateParameterLength(joiningDeviceLocalKey, 16, "Local key");
		byte[] request = inclusionRequest.toBytes();
		byte[] payload = ByteBuffer.allocate(23 + request.length).put(newDeviceAddress).putInt(sequenceNumber)
				.put(joiningDeviceLocalKey).put(request).array();
		send(hmipSubsystem, HmIPSubsystem.SEND_INCLUSION_ACCEPT_WITH_LOCAL_KEY, payload, accessPointId,
				transactionId);
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// LOW LEVEL MAC SUBSYSTEM
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Sends a raw frame and sets the RX mode afterwards.
	 *
	 * @param options
	 *            the options of the transmission
	 * @param timestamp
	 *            the 16-bit send time
	 * @param data
	 *            the raw frame
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @param <T>
	 *            the option type
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public <T extends Enum<T> & ILowLevelMacOption> void transceive(EnumSet<T> options, int timestamp, byte[] data,
			String accessPointId, int transactionId) throws Exception {
		synchronized (lock) {
			startCommand(lowLevelMacSubsystem, accessPointId, transactionId);
			lowLevelMacSubsystem.transceive(options, timestamp, data, commData);
		}
	}

	/**
	 * Makes the module wait for a live OTAU info frame of a device.
	 *
	 * @param timeout
	 *            how long to wait in ms (up to 65535)
	 * @param sgtin
	 *            the device's 12-byte SGTIN
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void waitForHmipLiveOtauInfoFrame(int timeout, byte[] sgtin, String accessPointId, int transactionId)
			throws Exception {
		ByteArrayUtils.validateParameterLength(sgtin, 12, "SGTIN");
		synchronized (lock) {
			startCommand(lowLevelMacSubsystem, accessPointId, transactionId);
			lowLevelMacSubsystem.waitForHmipLiveOtauInfoFrame(timeout, sgtin, commData);
		}
	}

	/**
	 * Sets the module back to its default RX mode.
	 *
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void rxModeDefault(String accessPointId, int transactionId) throws Exception {
		synchronized (lock) {
			startCommand(lowLevelMacSubsystem, accessPointId, transactionId);
			lowLevelMacSubsystem.rxModeDefault(commData);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// NETWORK ROUTING SUBSYSTEM
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Asks for the routing key of a key base. Response data: the 16-byte key (byte[]).
	 *
	 * @param keyBase
	 *            the 3-byte key base
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the key base has not 3 bytes or the command cannot be sent
	 */
	public void getRoutingKey(byte[] keyBase, String accessPointId, int transactionId) throws Exception {
		ByteArrayUtils.validateParameterLength(keyBase, 3, "Key base");
		send(networkRoutingSubsystem, NetworkRoutingSubsystem.GET_ROUTING_KEY, keyBase, accessPointId, transactionId);
	}

	/**
	 * Sends an HmIP frame that came from a LAN router.
	 *
	 * @param hmipFrame
	 *            the frame
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void sendRoutingProtocolFrame(byte[] hmipFrame, String accessPointId, int transactionId)
			throws Exception {
		send(networkRoutingSubsystem, NetworkRoutingSubsystem.SEND_ROUTING_PROTOCOL_FRAME, hmipFrame, accessPointId,
				transactionId);
	}

	/**
	 * Makes the module hand out frames to a multicast address for routing.
	 *
	 * @param filter
	 *            the multicast address
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void addMulticastFilter(MulticastFilter filter, String accessPointId, int transactionId) throws Exception {
		send(networkRoutingSubsystem, NetworkRoutingSubsystem.ADD_MULTICAST_FILTER, filter.getAddress(),
				accessPointId, transactionId);
	}

	/**
	 * Switches LAN routing on or off.
	 *
	 * @param enable
	 *            true for on
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if the command cannot be sent
	 */
	public void enableRouting(boolean enable, String accessPointId, int transactionId) throws Exception {
		send(networkRoutingSubsystem, NetworkRoutingSubsystem.ENABLE_ROUTING, new byte[] { (byte) (enable ? 1 : 0) },
				accessPointId, transactionId);
	}

	/**
	 * Asks for the connection data of a LAN router that connects to this access point. Response data: the data for
	 * the router (byte[]).
	 *
	 * @param accessPointNonce
	 *            the router's nonce
	 * @param accessPointMic
	 *            the router's MIC
	 * @param webSocketKey
	 *            the key of the router's connection
	 * @param routerSgtin
	 *            the router's SGTIN (24 hex digits)
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 * @throws Exception
	 *             if a part is missing or too long, or the command cannot be sent
	 */
	@Override
	public void getConnectionData(byte[] accessPointNonce, byte[] accessPointMic, byte[] webSocketKey,
			String routerSgtin, String accessPointId, int transactionId) throws Exception {
		byte[] sgtin = ByteArrayUtils.getBytes(routerSgtin);
		ByteArrayUtils.validateParameterLength(sgtin, 12, "Router SGTIN");
		ByteBuffer payload = ByteBuffer.allocate(3 + accessPointNonce.length + accessPointMic.length
				+ webSocketKey.length + sgtin.length);
		for (byte[] part : new byte[][] { accessPointNonce, accessPointMic, webSocketKey }) {
			if (part.length > 0xFF) {
				throw new IllegalArgumentException("Connection data part too long: " + part.length + " bytes");
			}
			payload.put((byte) part.length).put(part);
		}
		send(networkRoutingSubsystem, NetworkRoutingSubsystem.GET_CONNECTION_DATA, payload.put(sgtin).array(),
				accessPointId, transactionId);
	}

	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Refuses: a module on a serial line has no connection that the server could end. The listeners get an ERROR
	 * response at once.
	 *
	 * @param accessPointId
	 *            the access point of the module
	 * @param transactionId
	 *            the caller's transaction id
	 */
	@Override
	public void disconnect(String accessPointId, int transactionId) {
		logger.warn("AP {}: a radio module on a serial line cannot be disconnected", accessPointId);
		hmipSubsystem.refuse(accessPointId, transactionId, "A radio module on a serial line cannot be disconnected");
	}

	private void send(SubSystem subsystem, byte command, byte[] payload, String accessPointId, int transactionId)
			throws Exception {
		synchronized (lock) {
			startCommand(subsystem, accessPointId, transactionId);
			subsystem.sendCommand(command, payload, commData);
		}
	}

	/**
	 * Closes the link to the module.
	 */
	public void close() {
		commData.getCommdevice().close();
	}
}
