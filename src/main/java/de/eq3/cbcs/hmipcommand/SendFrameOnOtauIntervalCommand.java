package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

/**
 * Task: send an OTAU frame in the OTAU interval of the radio coprocessor,
 * optionally starting a new interval.
 */
public class SendFrameOnOtauIntervalCommand extends SendFrameCommand {

	private final boolean startNewOtauInterval;

	/**
	 * @param startNewOtauInterval
	 *            true to start a new OTAU interval with this frame
	 * @param frame
	 *            the OTAU frame
	 * @param sentMode
	 *            the listener mode of the receiver(s)
	 * @param responseRequested
	 *            true if the task is done only when the receiver has answered
	 */
	public SendFrameOnOtauIntervalCommand(boolean startNewOtauInterval, OTAUFrame frame, ListenerMode sentMode,
			boolean responseRequested) {
		super(CommandTypes.HM_SEND_PROTOCOL_FRAME_ON_OTAU_INTERVAL, frame, sentMode, responseRequested);
		this.startNewOtauInterval = startNewOtauInterval;
	}

	/**
	 * @return true to start a new OTAU interval with this frame
	 */
	public boolean isStartNewOtauInterval() {
		return startNewOtauInterval;
	}
}
