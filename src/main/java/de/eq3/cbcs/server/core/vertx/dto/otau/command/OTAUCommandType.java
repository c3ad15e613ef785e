package de.eq3.cbcs.server.core.vertx.dto.otau.command;

/**
 * The commands of the firmware update subsystem ("firmware.update.subsystem.command"). In JSON a command is its
 * name.
 */
public enum OTAUCommandType {

	/** Start the update of a device that is ready for it: its update becomes pending. */
	FIRMWARE_UPDATE_COMMAND_START_UPDATE,

	/** Not a known command. */
	UNKNOWN;

	/**
	 * @param name
	 *            the name of a command, may be null
	 * @return the command of that name, or UNKNOWN
	 */
	public static OTAUCommandType getByName(String name) {
		for (OTAUCommandType type : values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
