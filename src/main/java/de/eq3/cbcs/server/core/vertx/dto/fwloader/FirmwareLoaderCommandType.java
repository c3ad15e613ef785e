package de.eq3.cbcs.server.core.vertx.dto.fwloader;

/**
 * The commands of the firmware update loader ("firmware.update.loader.command"). In JSON a command is its name.
 */
public enum FirmwareLoaderCommandType {

	/** Load the newest firmware image of one device type. */
	FIRMWARE_UPDATE_COMMAND_LOAD_TYPE,

	/** Load the newest firmware image of every device type. */
	FIRMWARE_UPDATE_COMMAND_LOAD_ALL,

	/** Not a known command. */
	UNKNOWN;

	/**
	 * @param name
	 *            the name of a command, may be null
	 * @return the command of that name, or UNKNOWN
	 */
	public static FirmwareLoaderCommandType getByName(String name) {
		for (FirmwareLoaderCommandType type : values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
