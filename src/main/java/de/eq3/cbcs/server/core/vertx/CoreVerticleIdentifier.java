/*
 * Holds the fully qualified class names of the core worker and handler verticles as string
 * constants, each made by appending a simple class name to one shared package prefix.
 */
package de.eq3.cbcs.server.core.vertx;

/**
 * Class names of the core verticles, deployed by name.
 */
public class CoreVerticleIdentifier {

	/**
	 * Ends with a dot so that appending a simple class name gives a qualified name; it must match
	 * the package these classes are declared in.
	 */
	private static final String PACKAGE = "de.eq3.cbcs.server.core.vertx.";

	public static final String WORKER_RFD_HMIP_WRITER = PACKAGE + "HMIPWriterWorker";
	public static final String WORKER_RFD_KEYSERVER = PACKAGE + "KeyServerWorker";
	public static final String WORKER_RFD_TRANSACTION_SUBSYSTEM = PACKAGE + "TransactionSubsystemWorker";
	public static final String WORKER_FIRMWARE_UPDATE_LOADER = PACKAGE + "FirmwareUpdateLoaderWorker";
	public static final String VERTICLE_RFD_API_HANDLER = PACKAGE + "RFDApiHandler";
	public static final String VERTICLE_RFD_DEVICE_INCLUSION_ACCEPT = PACKAGE + "DeviceInclusionAcceptHandler";
	public static final String VERTICLE_DEVICE_ACCESSPOINT_EXCHANGE = PACKAGE + "DeviceAccessPointExchangeHandler";
	public static final String VERTICLE_RFD_HMIP_FRAME_HANDLER = PACKAGE + "HMIPFrameHandler";
	public static final String VERTICLE_RFD_FIRMWARE_UPDATE_SUBSYSTEM = PACKAGE + "FirmwareUpdateSubsystem";
	public static final String VERTICLE_DEVICE_CONFIGURATION_CHANGER = PACKAGE + "DeviceConfigurationChanger";
	public static final String VERTICLE_CYCLIC_SMOKE_DETECTOR_AWAKENING = PACKAGE + "CyclicSmokeDetectorAwakening";

	/**
	 * Private so this holder of constants cannot be instantiated.
	 */
	private CoreVerticleIdentifier() {
	}
}
