package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.json.JsonObject;

/**
 * Configurations of the verticles that the local server deploys.
 */
public class LocalServerVertxConfigurations {

	/**
	 * @return the configuration of the persistence worker: its "directory"
	 *         is the property "Persistence.Home"
	 */
	public JsonObject getPersistenceConfig() {
		return new JsonObject().put("directory", ServiceProperties.get("Persistence.Home"));
	}

	/**
	 * @return the configuration of the firmware update loader
	 */
	public JsonObject getFirmwareUpdateLoaderConfig() {
		return new JsonObject();
	}

	/**
	 * @return the configuration of the firmware update subsystem
	 */
	public JsonObject getFirmwareSubsystemConfig() {
		return new JsonObject();
	}
}
