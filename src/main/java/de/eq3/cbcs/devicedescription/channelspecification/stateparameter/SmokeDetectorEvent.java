package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

/**
 * The values of the state parameter SMOKE_DETECTOR_EVENT of a smoke detector's
 * channel 1: the event the detector reports, or that is sent to it. On the radio
 * a value is its ordinal (direct execution data type ENUMERATION).
 */
public enum SmokeDetectorEvent {
	/** No event. */
	NO_OPERATION,
	/** The intrusion alarm is switched off. */
	INTRUSION_ALARM_OFF,
	/** The intrusion alarm is switched on. */
	INTRUSION_ALARM,
	/** A smoke test (key press on the device). */
	SMOKE_TEST,
	/** A communication test. */
	COMMUNICATION_TEST,
	/** A communication test, repeated by another smoke detector. */
	COMMUNICATION_TEST_REPEATED,
	/** No event, repeated: wakes the detector up without any action. */
	NO_OPERATION_REPEATED
}
