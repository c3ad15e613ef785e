package de.eq3.cbcs.lib.communicationadapter;

import java.util.EnumSet;

/**
 * Receives the raw radio frames that the radio module's low level MAC hands out.
 */
public interface ILowLevelMacRxEventListener {

	/**
	 * A raw frame was received.
	 *
	 * @param accessPointId
	 *            the access point of the radio module
	 * @param options
	 *            the option bits of the reception
	 * @param rssi
	 *            the signal strength in dBm (signed)
	 * @param timestamp
	 *            the module's 16-bit reception timestamp
	 * @param data
	 *            the frame
	 */
	void lowLevelMacRxEventReceived(String accessPointId, EnumSet<LowLevelMacOption> options, byte rssi, int timestamp,
			byte[] data);
}
