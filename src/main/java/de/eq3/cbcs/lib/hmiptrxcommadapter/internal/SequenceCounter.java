package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

/**
 * The sequence number of a subsystem's commands. Commands count 1 to 255 and then start at 1 again; sequence
 * number 0 is left to the module's unsolicited events.
 */
public class SequenceCounter {

	private byte counter = 0;

	/**
	 * Creates a counter that has not counted yet.
	 */
	public SequenceCounter() {
	}

	/**
	 * @return the sequence number of the last command
	 */
	public byte getCounter() {
		return counter;
	}

	/**
	 * Counts on for the next command.
	 *
	 * @return the new sequence number
	 */
	public byte next() {
		counter++;
		if (counter == 0) {
			counter = 1;
		}
		return counter;
	}
}
