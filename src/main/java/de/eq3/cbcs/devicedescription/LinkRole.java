package de.eq3.cbcs.devicedescription;

/**
 * The part a channel takes in a direct link: it sends the link's commands, it
 * receives them, or it cannot be linked.
 */
public enum LinkRole {
	NONE,
	SENDER,
	RECEIVER
}
