package de.eq3.cbcs.lib.communicationadapter;

/**
 * An option of the radio module's low level MAC, one bit of the options byte.
 */
public interface ILowLevelMacOption {

	/**
	 * @return the bit mask of this option in the options byte
	 */
	byte getValue();
}
