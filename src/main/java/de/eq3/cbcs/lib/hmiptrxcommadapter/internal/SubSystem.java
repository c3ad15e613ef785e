package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One subsystem of the radio module: it builds the subsystem's commands and reads the module's messages of the
 * subsystem (see HomeMaticIPTRXCommAdapter for the framing).
 */
public abstract class SubSystem {

	/** Command code of the module's answer to a command, in every subsystem. */
	public static final byte RESPONSE = (byte) 0x80;

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(SubSystem.class);

	/** Listeners for the answers to this subsystem's commands. */
	protected final List<IResponseListener> responselistenerList = new CopyOnWriteArrayList<IResponseListener>();

	private final byte subsystemType;

	private final String name;

	/**
	 * @param subsystemType
	 *            the subsystem's number, the first content byte of its frames
	 */
	public SubSystem(byte subsystemType) {
		this(subsystemType, "subsystem " + subsystemType);
	}

	/**
	 * @param subsystemType
	 *            the subsystem's number, the first content byte of its frames
	 * @param name
	 *            the subsystem's name in log messages
	 */
	protected SubSystem(byte subsystemType, String name) {
		this.subsystemType = subsystemType;
		this.name = name;
	}

	/**
	 * @return the subsystem's number
	 */
	public byte getSubsystemType() {
		return subsystemType;
	}

	/**
	 * Reads a message of the module for this subsystem: a RESPONSE goes to {@link #handleResponse}, any other to
	 * {@link #handleEvent}.
	 *
	 * @param message
	 *            the frame content behind the subsystem byte: sequence number, command, payload
	 * @param commData
	 *            the connection state
	 */
	public void handleMessage(ByteBuffer message, CommunicationData commData) {
		byte sequenceNumber = message.get();
		byte command = message.get();
		if (command == RESPONSE) {
			handleResponse(sequenceNumber, message, commData);
		} else {
			handleEvent(command, message, commData);
		}
	}

	/**
	 * Reads a message of the module that is not a RESPONSE. Here none is supported: it is logged as an error.
	 *
	 * @param command
	 *            the message's command code
	 * @param message
	 *            the buffer, behind the command code
	 * @param commData
	 *            the connection state
	 */
	protected void handleEvent(byte command, ByteBuffer message, CommunicationData commData) {
		EQ3LoggerFactory.getLogger(getClass()).error("AP {}: {}: message {} not supported",
				commData.getAccessPointId(), name, command);
	}

	/**
	 * @param listener
	 *            gets the answers to this subsystem's commands
	 */
	public void addResponseListener(IResponseListener listener) {
		synchronized (responselistenerList) {
			if (!responselistenerList.contains(listener)) {
				responselistenerList.add(listener);
			}
		}
	}

	/**
	 * @param listener
	 *            no longer gets answers
	 */
	public void removeResponseListener(IResponseListener listener) {
		synchronized (responselistenerList) {
			responselistenerList.remove(listener);
		}
	}

	/**
	 * Starts a command: empties the subsystem's command buffer, counts the sequence number on and writes subsystem
	 * and sequence number.
	 *
	 * @param commData
	 *            the connection state
	 * @throws Exception
	 *             not thrown here; subclasses of the adapter may add checks
	 */
	protected void prepareFrameBuffer(CommunicationData commData) throws Exception {
		Command command = commData.getCommand(this);
		command.reset(subsystemType);
		command.getMessage().put(subsystemType);
		command.getMessage().put(commData.getSequenceCounter(this).next());
	}

	/**
	 * Sends the subsystem's command buffer.
	 *
	 * @param commData
	 *            the connection state
	 * @throws Exception
	 *             if the link cannot write
	 */
	protected void writeFrame(CommunicationData commData) throws Exception {
		commData.getCommdevice().sendFrame(commData.getCommand(this).getContent());
	}

	/**
	 * Sends a command without payload.
	 *
	 * @param command
	 *            the command code
	 * @param commData
	 *            the connection state
	 * @throws Exception
	 *             if the link cannot write
	 */
	protected void sendDatalessCommand(byte command, CommunicationData commData) throws Exception {
		sendCommand(command, null, commData);
	}

	/**
	 * Sends a command.
	 *
	 * @param command
	 *            the command code
	 * @param payload
	 *            the payload, or <code>null</code>
	 * @param commData
	 *            the connection state
	 * @throws Exception
	 *             if the link cannot write
	 */
	public void sendCommand(byte command, byte[] payload, CommunicationData commData) throws Exception {
		prepareFrameBuffer(commData);
		commData.getCommand(this).getMessage().put(command);
		if (payload != null) {
			commData.getCommand(this).getMessage().put(payload);
		}
		writeFrame(commData);
	}

	/**
	 * Reads a RESPONSE: if it answers the pending command, the answer goes to the listeners as an
	 * {@link HMIPTRXCommAdapterResponse} with the pending command's transaction id; an ACK's data is read by
	 * {@link #parseResponseData}.
	 *
	 * @param sequenceNumber
	 *            the response's sequence number
	 * @param message
	 *            the buffer, at the response code
	 * @param commData
	 *            the connection state
	 */
	protected void handleResponse(byte sequenceNumber, ByteBuffer message, CommunicationData commData) {
		Command command = commData.getCommand(this);
		if (sequenceNumber != commData.getSequenceCounter(this).getCounter()
				|| command.getSubsystem() != subsystemType) {
			logger.debug("AP {}: subsystem {}: response with sequence number {} answers no pending command",
					commData.getAccessPointId(), subsystemType, sequenceNumber & 0xFF);
			return;
		}
		command.answered();
		HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(commData.getAccessPointId(),
				commData.getTransactionID(subsystemType), subsystemType);
		LowLevelMacResponseType code = message.hasRemaining() ? LowLevelMacResponseType.fromValue(message.get())
				: LowLevelMacResponseType.UNKNOWN;
		switch (code) {
		case ACK:
			response.setResponsetype(HMIPTRXResponseType.ACK);
			try {
				response.setCommandSuccess(parseResponseData(command.getCommandCode(), message, response, commData));
			} catch (RuntimeException e) {
				logger.warn("AP {}: subsystem {}: response data of command {} unreadable: {}",
						commData.getAccessPointId(), subsystemType, command.getCommandCode(), e.toString());
			}
			if (!response.isCommandSuccess()) {
				response.setErrorReason("Parsing response data failed");
			}
			break;
		case ERROR:
			response.setResponsetype(HMIPTRXResponseType.ERROR);
			break;
		case BUSY:
			response.setResponsetype(HMIPTRXResponseType.BUSY);
			response.setBusy(true);
			break;
		case INVALID_INPUT:
			response.setResponsetype(HMIPTRXResponseType.WRONG_INPUT);
			break;
		case ABORT:
			response.setResponsetype(HMIPTRXResponseType.ABORT);
			break;
		case TRX_BUSY:
			response.setResponsetype(HMIPTRXResponseType.TRX_BUSY);
			break;
		case CCA_FAILED:
			response.setResponsetype(HMIPTRXResponseType.CCA_FAILED);
			break;
		default:
			response.setResponsetype(HMIPTRXResponseType.UNKNOWN_RESPONSE);
			response.setErrorReason("Unknown response code");
		}
		fireResponse(response);
	}

	/**
	 * Reads the data of an acknowledged command into the response.
	 *
	 * @param commandCode
	 *            the command that was answered
	 * @param message
	 *            the buffer, behind the response code
	 * @param response
	 *            the response to fill
	 * @param commData
	 *            the connection state
	 * @return true if the data could be read
	 */
	protected boolean parseResponseData(byte commandCode, ByteBuffer message, HMIPTRXCommAdapterResponse response,
			CommunicationData commData) {
		return true;
	}

	/**
	 * Answers a command that the radio module cannot carry out with an ERROR response, without sending anything.
	 *
	 * @param accessPointId
	 *            the access point of the command
	 * @param transactionId
	 *            the caller's transaction id
	 * @param reason
	 *            why the command is refused
	 */
	public void refuse(String accessPointId, int transactionId, String reason) {
		HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(accessPointId, transactionId, subsystemType);
		response.setResponsetype(HMIPTRXResponseType.ERROR);
		response.setErrorReason(reason);
		fireResponse(response);
	}

	/**
	 * Hands a response to every listener.
	 *
	 * @param response
	 *            the response
	 */
	protected void fireResponse(HMIPTRXCommAdapterResponse response) {
		for (IResponseListener listener : responselistenerList) {
			try {
				listener.responseReceived(response);
			} catch (RuntimeException e) {
				logger.error("Response listener failed", e);
			}
		}
	}

	/**
	 * @param message
	 *            a buffer
	 * @return the bytes from its position to its end
	 */
	protected static byte[] remaining(ByteBuffer message) {
		byte[] data = new byte[message.remaining()];
		message.get(data);
		return data;
	}
}
