package de.eq3.cbcs.devicedescription;

/**
 * The channel types of HmIP devices. The constant names are the names used in
 * the channel type and device description XML files and are sent as the
 * channel TYPE to legacy clients.
 */
public enum ChannelType {

	MAINTENANCE,
	KEY_TRANSMITTER,
	SWITCH_TRANSMITTER,
	SWITCH_VIRTUAL_RECEIVER,
	ENERGIE_METER_TRANSMITTER,
	COND_SWITCH_TRANSMITTER,
	ALARM_COND_SWITCH_TRANSMITTER,
	ALARM_COND_SWITCH_RECEIVER,
	BLIND_TRANSMITTER,
	BLIND_VIRTUAL_RECEIVER

}
