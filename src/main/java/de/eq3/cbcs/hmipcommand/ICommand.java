package de.eq3.cbcs.hmipcommand;

/**
 * A task of a transaction that the writer of an access point carries out.
 */
public interface ICommand {

	/**
	 * @return the kind of task; the writer dispatches on it
	 */
	CommandTypes getCommunicationAdapterCommandType();

	/**
	 * @return the time in ms after which the task counts as failed
	 */
	long getTimeoutInMilliseconds();
}
