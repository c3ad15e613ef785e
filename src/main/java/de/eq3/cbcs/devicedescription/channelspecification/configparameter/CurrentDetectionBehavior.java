package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * The values of the configuration parameter CURRENTDETECTION_BEHAVIOR: whether a
 * channel detects the current through its load.
 */
public enum CurrentDetectionBehavior {
	/** Current detection is off. */
	CURRENTDETECTION_INACTIVE,
	/** Current detection is on. */
	CURRENTDETECTION_ACTIVE
}
