package de.eq3.cbcs.lib.communicationadapter;

/**
 * Receives the HmIP radio frames that a communication adapter's radio module received from devices.
 */
public interface IFrameReceivedListener {

	/**
	 * A radio frame was received.
	 *
	 * @param accessPointId
	 *            the access point that received it
	 * @param frameData
	 *            the HmIP frame
	 * @param timestamp
	 *            when the adapter got it (milliseconds since the epoch)
	 * @param rssi
	 *            the signal strength in dBm
	 */
	void frameReceived(String accessPointId, byte[] frameData, long timestamp, int rssi);
}
