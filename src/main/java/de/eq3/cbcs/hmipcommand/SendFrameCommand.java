package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

/**
 * Task: send a HmIP frame to a device through the radio coprocessor of the access
 * point. The listener mode of the receiver says how the frame is sent (burst or
 * not) and how long the task may take. The task keeps track of whether the
 * coprocessor has sent the frame, and whether a fast-lane transaction asked it to
 * give way before that.
 */
public class SendFrameCommand extends AbstractCommand {

	/** Timeout for a receiver that listens all the time. */
	private static final long TIMEOUT_PERMANENT_LISTENER = 10 * 1000L;
	/** Timeout for a receiver that must be woken by a burst. */
	private static final long TIMEOUT_BURST_LISTENER = 20 * 1000L;
	/** Timeout for a receiver that listens only now and then. */
	private static final long TIMEOUT_OTHER_LISTENER = 60 * 1000L;

	private final IHomeMaticIPFrame frame;
	private final ListenerMode sentMode;
	private final boolean responseRequested;
	private volatile boolean coproSendSuccessful;
	private volatile boolean suspendRequested;

	/**
	 * Creates the task for a frame that the receiver answers.
	 *
	 * @param frame
	 *            the frame
	 * @param sentMode
	 *            the listener mode of the receiver
	 */
	public SendFrameCommand(IHomeMaticIPFrame frame, ListenerMode sentMode) {
		this(frame, sentMode, true);
	}

	/**
	 * @param frame
	 *            the frame
	 * @param sentMode
	 *            the listener mode of the receiver
	 * @param responseRequested
	 *            true if the task is done only when the receiver has answered;
	 *            false if it is done once the frame has been sent
	 */
	public SendFrameCommand(IHomeMaticIPFrame frame, ListenerMode sentMode, boolean responseRequested) {
		this(CommandTypes.HM_SEND_PROTOCOL_FRAME, frame, sentMode, responseRequested);
	}

	/**
	 * For tasks that send a frame in another way.
	 *
	 * @param commandType
	 *            the kind of task
	 * @param frame
	 *            the frame
	 * @param sentMode
	 *            the listener mode of the receiver
	 * @param responseRequested
	 *            true if the task is done only when the receiver has answered
	 */
	protected SendFrameCommand(CommandTypes commandType, IHomeMaticIPFrame frame, ListenerMode sentMode,
			boolean responseRequested) {
		super(commandType, getTimeout(sentMode));
		this.frame = frame;
		this.sentMode = sentMode == null ? ListenerMode.PERMANENT_LISTENER : sentMode;
		this.responseRequested = responseRequested;
	}

	private static long getTimeout(ListenerMode sentMode) {
		if (sentMode == null) {
			return TIMEOUT_PERMANENT_LISTENER;
		}
		switch (sentMode) {
		case PERMANENT_LISTENER:
		case PERMANENT_LISTENER_WIRED:
			return TIMEOUT_PERMANENT_LISTENER;
		case TRIPLE_BURST_LISTENER:
		case CYCLIC_AND_TRIPLE_BURST_LISTENER:
		case SINGLE_BURST_LISTENER:
		case CYCLIC_AND_SINGLE_BURST_LISTENER:
			return TIMEOUT_BURST_LISTENER;
		default:
			return TIMEOUT_OTHER_LISTENER;
		}
	}

	/**
	 * @return the frame
	 */
	public IHomeMaticIPFrame getFrame() {
		return frame;
	}

	/**
	 * @return the encoded frame for the radio (see
	 *         {@link de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory})
	 * @throws IllegalStateException
	 *             if the frame cannot be encoded
	 */
	public byte[] getData() {
		return frame.toBytes();
	}

	/**
	 * @return the listener mode of the receiver, which says how the frame is sent
	 */
	public ListenerMode getSentMode() {
		return sentMode;
	}

	/**
	 * @return true if the task is done only when the receiver has answered
	 */
	public boolean isResponseRequested() {
		return responseRequested;
	}

	/**
	 * @return true if the coprocessor has reported the frame as sent
	 */
	public boolean isCoproSendSucessfull() {
		return coproSendSuccessful;
	}

	/**
	 * @param coproSendSuccessful
	 *            true when the coprocessor has reported the frame as sent
	 */
	public void setCoproSendSucessfull(boolean coproSendSuccessful) {
		this.coproSendSuccessful = coproSendSuccessful;
	}

	/**
	 * @return true if a fast-lane transaction asked this task to give way before the
	 *         frame is sent
	 */
	public boolean isSuspendRequested() {
		return suspendRequested;
	}

	/**
	 * @param suspendRequested
	 *            true to ask the task to give way before the frame is sent
	 */
	public void setSuspendRequested(boolean suspendRequested) {
		this.suspendRequested = suspendRequested;
	}

	/**
	 * Makes the task as new, so that it can be carried out again (e.g. after it was
	 * suspended): the frame counts as not sent, and no suspend is requested.
	 */
	public void resetCommand() {
		coproSendSuccessful = false;
		suspendRequested = false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + frame + ", sentMode=" + sentMode + ", responseRequested="
				+ responseRequested + ", coproSendSuccessful=" + coproSendSuccessful + ", suspendRequested="
				+ suspendRequested + "]";
	}
}
