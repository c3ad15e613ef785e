package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

/**
 * The values of the *_STATUS state parameters (e.g. LEVEL_STATUS of a blind):
 * whether the value of the parameter of the same name is valid. On the radio
 * a value is its ordinal, as in BidCos.
 */
public enum StateParameterStatus {
	/** The value is valid. */
	NORMAL,
	/** The value is not known (e.g. a blind not yet calibrated). */
	UNKNOWN,
	/** The value is above its range. */
	OVERFLOW,
	/** The value is below its range. */
	UNDERFLOW
}
