package de.eq3.cbcs.devicedescription;

/**
 * The kind of a direct link. A sender channel and a receiver channel can be
 * linked when they share a link type.
 */
public enum LinkType {
	SWITCH
}
