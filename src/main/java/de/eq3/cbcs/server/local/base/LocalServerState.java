package de.eq3.cbcs.server.local.base;

/**
 * States of the local server.
 */
public enum LocalServerState {
	NONE, CONFIGURED, INITIALIZING, INITIALIZED, STARTING, STARTING_ERROR, STARTED, STOPPING
}
