package de.eq3.cbcs.lib.communicationadapter;

/**
 * Receives the identify string of a radio module when the module answered an identify request.
 */
public interface IIdentifyEventListener {

	/**
	 * The radio module told its identify string.
	 *
	 * @param sender
	 *            the adapter that asked
	 * @param identifyString
	 *            the identify string; it ends with "_Bl" while the module runs its bootloader
	 */
	void IdentifyReceived(Object sender, String identifyString);
}
