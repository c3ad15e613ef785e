package de.eq3.cbcs.server.core.vertx.dto.ts;

/**
 * The commands of the transaction subsystem ("transaction.subsystem").
 */
public enum TransactionSubsystemCommandType {

	/** Read the configuration of a device channel from the device. */
	DYNAMIC_TRANSACTION_COMMAND_START_CONFIG,

	/** Read the configuration of a link of a device channel from the device. */
	DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG,

	/** Not a known command. */
	UNKNOWN;

	/**
	 * @param name
	 *            the name of a command
	 * @return the command of that name, or UNKNOWN
	 */
	public static TransactionSubsystemCommandType getByName(String name) {
		for (TransactionSubsystemCommandType type : values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
