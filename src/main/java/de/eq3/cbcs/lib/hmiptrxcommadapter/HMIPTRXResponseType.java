package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * The outcome of a command to the radio module, as reported in an {@link HMIPTRXCommAdapterResponse}.
 */
public enum HMIPTRXResponseType {

	/** The module carried the command out. */
	ACK,

	/** The module could not carry the command out. */
	ERROR,

	/** The module is busy; the command may be repeated later. */
	BUSY,

	/** The command's parameters were wrong. */
	WRONG_INPUT,

	/** The module aborted the command. */
	ABORT,

	/** The transceiver is busy. */
	TRX_BUSY,

	/** The radio channel was not clear, nothing was sent. */
	CCA_FAILED,

	/** The module answered with an unknown response code. */
	UNKNOWN_RESPONSE
}
