package de.eq3.cbcs.hmipcommand;

import java.util.Map;

/**
 * Task: send a persistence command (the map of a persistence DTO's JSON) to
 * "persistence.hmip" and wait for its reply.
 */
public class DevicePersistenceCommand extends AbstractCommand {

	private static final long TIMEOUT = 10 * 1000L;

	private final Map<String, Object> commandData;

	/**
	 * @param commandData
	 *            the persistence command, as map of its JSON
	 */
	public DevicePersistenceCommand(Map<String, Object> commandData) {
		super(CommandTypes.PERSISTENCE_DEVICE, TIMEOUT);
		this.commandData = commandData;
	}

	/**
	 * @return the persistence command, as map of its JSON
	 */
	public Map<String, Object> getCommandData() {
		return commandData;
	}

	@Override
	public String toString() {
		return "DevicePersistenceCommand " + commandData;
	}
}
