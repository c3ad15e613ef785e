/*
 * Implements the low-level MAC subsystem for subsystem type 3. handleMessage decodes incoming
 * frames. A RESPONSE frame becomes an HMIPTRXCommAdapterResponse for the response listeners, but
 * only if it matches the pending command's sequence number and subsystem. An RX_EVENT frame is
 * unpacked into timestamp, option flags, RSSI and payload for the rx listeners. transceive,
 * waitForHmipLiveOtauInfoFrame and rxModeDefault build outgoing frames in the per-subsystem
 * Command buffer taken from CommunicationData.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacOption;
import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacRxEventListener;
import de.eq3.cbcs.lib.communicationadapter.LowLevelMacOption;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class LowLevelMacSubsystem extends SubSystem {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LowLevelMacSubsystem.class);

	// Listeners for low level MAC rx events
	Set<ILowLevelMacRxEventListener> rxListenerSet = new HashSet<ILowLevelMacRxEventListener>();

	public LowLevelMacSubsystem() {
		super((byte) 3);
	}

	@Override
	public void handleMessage(ByteBuffer message, CommunicationData commData) {
		// The buffer must be positioned at the sequence number: byte one is the sequence number
		// and byte two is the command code.
		byte sequenceNumber = message.get();
		LowLevelMacCommand command = LowLevelMacCommand.fromValue(message.get());
		switch (command) {
		case RESPONSE:
			synchronized (responselistenerList) {
				// Forward Message to all registered listeners
				if (responselistenerList.size() > 0) {
					HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(
							commData.getAccessPointId(), commData.getTransactionID(getSubsystemType()), getSubsystemType());
					// If the sequence number differs from the counter, or the pending command
					// belongs to another subsystem, the response is discarded without notice.
					if ((sequenceNumber == commData.getSequenceCounter(this).getCounter())
							&& (commData.getCommand(this).getSubsystem() == getSubsystemType())) {
						// Byte three is the response code.
						LowLevelMacResponseType responseType = LowLevelMacResponseType.fromValue(message.get());
						switch (responseType) {
						case ERROR:
							response.setResponsetype(HMIPTRXResponseType.ERROR);
							// Error reasons are only filled in when debug logging is on, so
							// listeners cannot count on them.
							if (logger.isDebugEnabled()) {
								response.setErrorReason("CommonCommand response error");
							}
							break;
						case ACK:
							response.setResponsetype(HMIPTRXResponseType.ACK);
							// Parse message data and get the specific response
							// data
							if (parseResponseData(message, response, commData)) {
								response.setCommandSuccess(true);
							} else {
								if (logger.isDebugEnabled()) {
									response.setErrorReason("Parsing response data failed");
								}
							}
							break;
						case BUSY:
							response.setResponsetype(HMIPTRXResponseType.BUSY);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Bootloader response busy");
							}
							// BUSY is the only case that also sets the busy flag.
							response.setBusy(true);
							break;
						case INVALID_INPUT:
							response.setResponsetype(HMIPTRXResponseType.WRONG_INPUT);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Bootloader response input wrong");
							}
							break;
						case ABORT:
							response.setResponsetype(HMIPTRXResponseType.ABORT);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Bootloader response abort");
							}
							break;
						case TRX_BUSY:
							response.setResponsetype(HMIPTRXResponseType.TRX_BUSY);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Bootloader response trx busy");
							}
							break;
						case CCA_FAILED:
							response.setResponsetype(HMIPTRXResponseType.CCA_FAILED);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Bootloader response CCA failed");
							}
							break;
						default:
							response.setResponsetype(HMIPTRXResponseType.UNKNOWN_RESPONSE);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Bootloader response unknown response code");
							}
						}
						for (IResponseListener listener : responselistenerList) {
							listener.responseReceived(response);
						}
					}
				}
			}
			break;
		case RX_EVENT:
			// RX_EVENT layout: timestamp high byte, timestamp low byte, option bits, RSSI, then
			// the payload. For example, 0x01 and 0x2C give timestamp 300.
			byte timestampHigh = message.get();
			byte timestampLow = message.get();
			int timestamp = ((timestampHigh & 0xFF) << 8) | (timestampLow & 0xFF);
			EnumSet<LowLevelMacOption> options = getLowLevelMacOptionEnumSet(message.get());
			byte rssi = message.get();
			// All bytes left after the RSSI form the payload.
			byte[] data = remaining(message);
			fireLowLevelMacRxEvent(commData.getAccessPointId(), options, rssi, timestamp, data);
			logger.trace("AP {}: Low Level Mac rx event: option = {}; data = {}", commData.getAccessPointId(),
					options, ByteArrayUtils.getHexString(data));
			break;
		default:
			// Other command codes are logged and otherwise ignored.
			logger.error("Command not supported for hmip wired");
		}
	}

	/**
	 * The frame holds the TX_WITH_RX_MODE_SET code, the timestamp as two big-endian bytes, the
	 * OR-ed option byte, then the data. Only the low 16 bits of the timestamp are kept: 70000 is
	 * sent as 0x11 0x70.
	 */
	public <T extends Enum<T> & ILowLevelMacOption> void transceive(EnumSet<T> options, int timestamp, byte[] data,
			CommunicationData commData) throws Exception {
		prepareFrameBuffer(commData);
		Command command = commData.getCommand(this);
		command.getMessage().put(LowLevelMacCommand.TX_WITH_RX_MODE_SET.getValue());
		command.getMessage().put((byte) (timestamp >> 8));
		command.getMessage().put((byte) timestamp);
		byte optionsByte = getOptionsAsByte(options);
		command.getMessage().put(optionsByte);
		command.getMessage().put(data);
		writeFrame(commData);
	}

	/**
	 * The frame holds the command code, then timeout as two big-endian bytes (low 16 bits only),
	 * then the SGTIN bytes as given.
	 */
	public void waitForHmipLiveOtauInfoFrame(int timeout, byte[] sgtin, CommunicationData commData) throws Exception {
		prepareFrameBuffer(commData);
		Command command = commData.getCommand(this);
		command.getMessage().put(LowLevelMacCommand.WAIT_FOR_HMIP_LIVE_OTAU_INFO_FRAME.getValue());
		byte high = (byte) (timeout >> 8);
		byte low = (byte) (timeout);
		command.getMessage().put(high);
		command.getMessage().put(low);
		command.getMessage().put(sgtin);
		writeFrame(commData);
	}

	public void rxModeDefault(CommunicationData commData) throws Exception {
		sendDatalessCommand(LowLevelMacCommand.RX_MODE_DEFAULT.getValue(), commData);
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// HELPER METHODS
	// ////////////////////////////////////////////////////////////////////////////////

	private <T extends Enum<T> & ILowLevelMacOption> byte getOptionsAsByte(EnumSet<T> options) {
		// ORs the values of all options; an empty set yields 0. For example, options with values
		// 0x01 and 0x04 give 0x05.
		byte optionsAsByte = 0;
		for (T option : options) {
			optionsAsByte |= option.getValue();
		}
		return optionsAsByte;
	}

	/**
	 * Reverses getOptionsAsByte: each option whose bits overlap the byte is added. An option with
	 * value 0 can never appear.
	 */
	private EnumSet<LowLevelMacOption> getLowLevelMacOptionEnumSet(byte options) {
		EnumSet<LowLevelMacOption> optionsAsEnumSet = EnumSet.noneOf(LowLevelMacOption.class);
		for (LowLevelMacOption option : LowLevelMacOption.values()) {
			if ((options & option.getValue()) != 0) {
				optionsAsEnumSet.add(option);
			}
		}
		return optionsAsEnumSet;
	}

	/**
	 * Parses the specific response data. No data is parsed for this subsystem.
	 * 
	 * @param message
	 *            the reference on the message buffer
	 * @param response
	 *            the reference on the response
	 * @param commData
	 *            the communication data of the access point
	 * @return true when successfully done
	 */
	private boolean parseResponseData(ByteBuffer message, HMIPTRXCommAdapterResponse response,
			CommunicationData commData) {
		return true;
	}

	/////////////////////////////////////////////////////////
	// LISTENERS
	////////////////////////////////////////////////////////

	public void addLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener listener) {
		// Because the store is a HashSet, adding the same listener twice keeps one entry.
		synchronized (rxListenerSet) {
			rxListenerSet.add(listener);
		}
	}

	public void removeLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener listener) {
		synchronized (rxListenerSet) {
			rxListenerSet.remove(listener);
		}
	}

	private void fireLowLevelMacRxEvent(String accessPointId, EnumSet<LowLevelMacOption> options, byte rssi,
			int timestamp, byte[] data) {
		// The lock is held for the whole loop, so add and remove calls from other threads wait
		// until every listener has run.
		synchronized (rxListenerSet) {
			for (ILowLevelMacRxEventListener listener : rxListenerSet) {
				listener.lowLevelMacRxEventReceived(accessPointId, options, rssi, timestamp, data);
			}
		}
	}

}
