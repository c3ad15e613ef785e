/*
 * Holds the fully qualified class names of the persistence worker and of the local server's own
 * verticles as string constants, so that they can be deployed by name.
 */
package de.eq3.cbcs.server.local.base.internal;

/**
 * Class names of the verticles of the local server, deployed by name.
 */
public class LocalServerBaseVerticleIdentifier {

	public static final String WORKER_LOCAL_PERSISTENCE = "de.eq3.cbcs.persistence.kryo.KryoPersistenceWorker";
	public static final String VERTICLE_PERSISTENT_DATA_LOADER_LOCAL = "de.eq3.cbcs.server.local.base.internal.PersistentDataLoader";
	public static final String VERTICLE_ADAPTER_INITIALIZATION = "de.eq3.cbcs.server.local.base.internal.AdapterInitialization";
	public static final String VERTICLE_FIRMWARE_UPDATE_INITIALIZATION = "de.eq3.cbcs.server.local.base.internal.FirmwareUpdateInitialization";

	/**
	 * The private constructor keeps this constants holder from being instantiated.
	 */
	private LocalServerBaseVerticleIdentifier() {
	}
}
