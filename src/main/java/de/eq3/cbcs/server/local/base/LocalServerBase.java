package de.eq3.cbcs.server.local.base;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.IDeviceDescription;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import de.eq3.cbcs.devicedescription.devicespecification.DeviceDescriptionReader;
import de.eq3.cbcs.server.core.AbstractServer;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.vertx.CoreVerticleIdentifier;
import de.eq3.cbcs.server.local.base.internal.LocalServerBaseVerticleIdentifier;
import de.eq3.cbcs.server.local.base.internal.LocalServerRemoteVerticleIdentifier;
import de.eq3.cbcs.server.local.base.internal.LocalServerVertxConfigurations;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.management.VertxDeploymentException;
import de.eq3.cbcs.vertx.management.VertxManager;
import de.eq3.cbcs.vertx.management.VertxManagerState;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import org.apache.commons.lang.ArrayUtils;

/**
 * Local server base. Handles server startup/shutdown and undeployment. Does
 * not implement a console.
 */
public class LocalServerBase extends AbstractServer {

	/** The Constant logger. */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LocalServerBase.class);

	private LocalServerState state = LocalServerState.NONE;

	private boolean osgiCompatible = false;

	/**
	 * Vertx instance.
	 */
	protected Vertx vertx = null;

	/**
	 * The VertxManager.
	 */
	protected VertxManager vertxManager = null;

	/** Vert.x configurations. */
	protected LocalServerVertxConfigurations localVertxConfig;

	/** List of staged verticles. */
	Stack<String> stagedVerticles;

	public LocalServerBase(boolean osgiCompatible) {
		this.osgiCompatible = osgiCompatible;
		setState(LocalServerState.CONFIGURED);
	}

	/**
	 * Local server.
	 *
	 * @param args
	 *            array of string to hold start parameters
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws AdapterConfigurationException
	 *             the adapter configuration exception
	 */
	public LocalServerBase(final String[] args) throws IOException, AdapterConfigurationException {
		if ((args != null) && (args.length == 1)) {
			ServiceProperties.init(args[0]);
		} else {
			System.err.println("ADVICE: missing properties for LocalServer");
		}
		configureLogFactory();
		setState(LocalServerState.CONFIGURED);
	}

	/**
	 * Instantiates a new local server.
	 *
	 * @param properties
	 *            the properties
	 */
	public LocalServerBase(final Properties properties) {
		ServiceProperties.init(properties);
		configureLogFactory();
		setState(LocalServerState.CONFIGURED);
	}

	/**
	 * Configure log factory.
	 */
	protected void configureLogFactory() {
		if (!ServiceProperties.has("Log.Factory", 0)) {
			ServiceProperties.addOrReplaceConfig("Log.Factory",
					"de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory");
		}
	}

	/**
	 * Gets the Vert.x instance of the running server.
	 *
	 * @return the Vert.x instance, null before start and after stop
	 */
	public Vertx getVertx() {
		return vertx;
	}

	/**
	 * Gets the state.
	 *
	 * @return the state
	 */
	public LocalServerState getState() {
		return state;
	}

	/**
	 * Sets the new state.
	 *
	 * @param newState
	 *            the new state
	 */
	protected void setState(LocalServerState newState) {
		logger.debug("State changed from " + state + " to " + newState);
		state = newState;
	}

	/**
	 * Start local server.
	 *
	 * @return true, if successful
	 * @throws ClassNotFoundException
	 *             the class not found exception
	 * @throws VertxDeploymentException
	 *             thrown when the deployment failed due to a disturbed
	 *             undeployment attempt
	 */
	public synchronized boolean start() throws ClassNotFoundException, VertxDeploymentException {
		if (state == LocalServerState.STARTED) {
			logger.debug("Local server is already started.");
			return true;
		} else if (state == LocalServerState.CONFIGURED) {
			initialize();
			return startServer();
		} else if (state == LocalServerState.INITIALIZED) {
			return startServer();
		} else {
			logger.info("Cannot start local server from current state " + state + ".");
			return false;
		}
	}

	/**
	 * Initializes the local server.
	 *
	 * @throws ClassNotFoundException
	 *             exception thrown when a class is not found
	 */
	@Override
	public synchronized void initialize() throws ClassNotFoundException {
		if (state != LocalServerState.CONFIGURED) {
			throw new IllegalStateException("Cannot initialize local server from current state " + state + ".");
		}
		setState(LocalServerState.INITIALIZING);

		// General initialiation
		super.initialize();

		// Initialize Vertx classes
		localVertxConfig = new LocalServerVertxConfigurations();
		VertxOptions vertxOptions = new VertxOptions();
		vertxOptions.setWorkerPoolSize(ServiceProperties.getInt("Vertx.WorkerPoolSize", 20));
		vertxManager = new VertxManager(VertxManager.DEPLOY_BY_CONTRACT, osgiCompatible, vertxOptions);
		vertx = vertxManager.getVertxInstance();

		// Initialization done
		setState(LocalServerState.INITIALIZED);
	}

	/**
	 * Start server.
	 *
	 * @return true, if no exception was thrown
	 * @throws ClassNotFoundException
	 *             thrown if the (adapter-)class to launch is not found
	 * @throws VertxDeploymentException
	 *             thrown when the deployment was interrupted by undeployment
	 */
	private boolean startServer() throws ClassNotFoundException, VertxDeploymentException {
		setState(LocalServerState.STARTING);
		try {
			deploySystem();
			initializeVertxSharedData();
			setState(LocalServerState.STARTED);

		} catch (Exception e) {
			if (state == LocalServerState.STARTING) {
				setState(LocalServerState.STARTING_ERROR);
			}
			throw e;
		}
		return true;
	}

	/**
	 * Initialize vert.x shared data objects. Creates the shared local maps
	 * early during startup.
	 */
	private void initializeVertxSharedData() {
		vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");
		vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
	}

	/**
	 * Configure and deploy system.
	 * 
	 * @throws VertxDeploymentException
	 *             thrown when the deployment was interrupted by undeployment
	 */
	private void deploySystem() throws VertxDeploymentException {
		initDeviceDescriptionsMap(vertxManager.getVertxInstance());
		stagedVerticles = new Stack<>();
		stageVerticles();

		VertxManagerState deploymentState = vertxManager.performDeployments();
		if (ArrayUtils.contains(new VertxManagerState[] { VertxManagerState.PERFORMING_FINAL_UNDEPLOYMENT,
				VertxManagerState.UNDEPLOYMENT_SUCCESSFUL, VertxManagerState.UNDEPLOYMENT_FAILED }, deploymentState)) {

			throw new VertxDeploymentException("The server deployment was aborted by switching to undeployment.",
					deploymentState);
		}
	}

	/**
	 * Initialize device descriptions map.
	 *
	 * @param vertx
	 *            the vertx
	 */
	private void initDeviceDescriptionsMap(final Vertx vertx) {
		String pathDeviceDescriptions = ServiceProperties.get("DeviceDescriptionsHome");

		new ChannelTypeReader(pathDeviceDescriptions).loadChannelTypeDefinitions();
		LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceDescriptionMap = vertx.sharedData()
				.<DeviceTypeMapKey, ShareableDeviceTypeList> getLocalMap("devicemanagement.hmip.devicetypes");

		DeviceDescriptionReader descriptionReader = new DeviceDescriptionReader(pathDeviceDescriptions);
		List<IDeviceDescription> deviceDescriptionList = descriptionReader.loadChannelTypeDefinitions();

		/*
		 * For all known device-descriptions: add each device type to the list
		 * stored under its DeviceTypeMapKey.
		 */
		for (IDeviceDescription devDescription : deviceDescriptionList) {
			for (DeviceType devType : devDescription.getDeviceTypeList()) {
				DeviceTypeMapKey deviceTypeMapKey = new DeviceTypeMapKey(devType);
				ShareableDeviceTypeList devTypeList = deviceDescriptionMap.get(deviceTypeMapKey);
				if (devTypeList == null) {
					// Add a new entry, which contains an empty list
					devTypeList = new ShareableDeviceTypeList();
					deviceDescriptionMap.put(deviceTypeMapKey, devTypeList);
				}
				// Store the found device type in the List.
				devTypeList.add(devType);
			}
		}
	}

	/**
	 * Configure and register vertx extensions.
	 */
	protected void stageVerticles() {
		stage(CoreVerticleIdentifier.WORKER_RFD_HMIP_WRITER, 1, VertxManager.THREADPOOL);
		stage(CoreVerticleIdentifier.WORKER_RFD_KEYSERVER, 1, VertxManager.THREADPOOL);
		stage(LocalServerBaseVerticleIdentifier.WORKER_LOCAL_PERSISTENCE, 1,
				localVertxConfig.getPersistenceConfig(), VertxManager.THREADPOOL);
		stage(CoreVerticleIdentifier.WORKER_RFD_TRANSACTION_SUBSYSTEM, 1, VertxManager.THREADPOOL);
		stage(CoreVerticleIdentifier.WORKER_FIRMWARE_UPDATE_LOADER, 1,
				localVertxConfig.getFirmwareUpdateLoaderConfig(), VertxManager.THREADPOOL);
		stage(LocalServerBaseVerticleIdentifier.VERTICLE_PERSISTENT_DATA_LOADER_LOCAL);
		stage(LocalServerBaseVerticleIdentifier.VERTICLE_ADAPTER_INITIALIZATION);
		stage(CoreVerticleIdentifier.VERTICLE_RFD_API_HANDLER);
		stage(CoreVerticleIdentifier.VERTICLE_RFD_DEVICE_INCLUSION_ACCEPT);
		stage(CoreVerticleIdentifier.VERTICLE_DEVICE_ACCESSPOINT_EXCHANGE);
		stage(CoreVerticleIdentifier.VERTICLE_RFD_HMIP_FRAME_HANDLER);
		stage(CoreVerticleIdentifier.VERTICLE_RFD_FIRMWARE_UPDATE_SUBSYSTEM, 1,
				localVertxConfig.getFirmwareSubsystemConfig(), false);
		stage(CoreVerticleIdentifier.VERTICLE_DEVICE_CONFIGURATION_CHANGER);
		stage(CoreVerticleIdentifier.VERTICLE_CYCLIC_SMOKE_DETECTOR_AWAKENING);
		stage(LocalServerBaseVerticleIdentifier.VERTICLE_FIRMWARE_UPDATE_INITIALIZATION);

		/*
		 * Check whether remote adapter initialization is enabled. If yes, start
		 * remote adapter. However, only proceed if either a remote adapter is
		 * already defined or all mandatory properties are set. This is only
		 * checked if there is no predefined adapter.
		 */
		boolean remoteAdapterEnabled = ServiceProperties.getBool("Adapter.Remote.Enabled", false);

		if (remoteAdapterEnabled) {
			if (!ServiceProperties.has("Adapter.{0}.Type", 1)) {
				if (ServiceProperties.get("Crrfd.SGTIN").equals("")) {
					System.out.println(
							"SYSTEM: RemoteAdapter could not be staged, because mandatory property is missing: Crrfd.SGTIN");
					remoteAdapterEnabled = false;
				}
				if (ServiceProperties.get("Crrfd.Key").equals("")) {
					System.out.println(
							"SYSTEM: RemoteAdapter could not be staged, because mandatory property is missing: Crrfd.Key");
					remoteAdapterEnabled = false;
				}
			}
		}

		if (remoteAdapterEnabled) {
			stage(LocalServerRemoteVerticleIdentifier.VERTICLE_HAP_AUTHORISATION_HANDLER);
			stage(LocalServerRemoteVerticleIdentifier.VERTICLE_HAP_MESSAGE_DISPATCHER);
			stage(LocalServerRemoteVerticleIdentifier.VERTICLE_HAP_WATCHDOG);
			stage(LocalServerRemoteVerticleIdentifier.VERTICLE_HAP_WEBSOCKET_MANAGER);
			stage(LocalServerRemoteVerticleIdentifier.VERTICLE_HAP_WEBSOCKET_CONNECTOR);
			stage(LocalServerRemoteVerticleIdentifier.WORKER_HAP_ROUTER_KEYSERVER, 1, true);
			stage(LocalServerRemoteVerticleIdentifier.WORKER_HAP_KEYSERVER, 1, true);
			stage(LocalServerRemoteVerticleIdentifier.VERTICLE_REMOTE_COMM_ADAPTER_INTIALIZATION);
			stage(LocalServerRemoteVerticleIdentifier.VERTICLE_REMOTE_COMM_ADAPTER_FINALIZATION);
			stage(LocalServerRemoteVerticleIdentifier.WORKER_LAN_ROUTING, 1, true);
		}
	}

	/**
	 * Stages a verticle for deployment.
	 * 
	 * @param className
	 *            Name of the verticle implementation to deploy.
	 */
	protected void stage(String className) {
		vertxManager.stage(className);
		stagedVerticles.push(className);
	}

	/**
	 * Stages a verticle for deployment.
	 * 
	 * @param className
	 *            Name of the verticle implementation to deploy.
	 * @param noOfInstances
	 *            Number of deployment instances
	 * @param worker
	 *            Whether it should be deployed as worker.
	 */
	protected void stage(String className, int noOfInstances, boolean worker) {
		vertxManager.stage(className, noOfInstances, worker);
		stagedVerticles.push(className);
	}

	/**
	 * Stages a verticle for deployment.
	 * 
	 * @param className
	 *            Name of the verticle implementation to deploy.
	 * @param noOfInstances
	 *            Number of deployment instances
	 * @param configuration
	 *            Configuration data for each deployment instance.
	 * @param worker
	 *            Whether it should be deployed as worker.
	 */
	protected void stage(String className, int noOfInstances, JsonObject configuration, boolean worker) {
		vertxManager.stage(className, noOfInstances, configuration, worker);
		stagedVerticles.push(className);
	}

	/**
	 * Stop local server.
	 *
	 * @return true, if successful
	 */
	public boolean stop() {
		if (state == LocalServerState.CONFIGURED) {
			logger.debug("Local server is already stopped.");
			return true;
		} else if (!(ArrayUtils.contains(new LocalServerState[] { LocalServerState.INITIALIZED,
				LocalServerState.STARTING, LocalServerState.STARTING_ERROR, LocalServerState.STARTED }, state))) {
			logger.info("Cannot stop local server from current state '" + state + "'.");
			return false;
		}
		setState(LocalServerState.STOPPING);

		if (vertxManager != null) {

			try {
				int undeploymentTimeout = ServiceProperties.getInt("Undeployment.Timeout", 10);

				logger.info("SYSTEM: Undeploying server (timeout: " + undeploymentTimeout + " s) ...");
				vertxManager.initShutdown();

				// Stage verticles for undeployment
				stageVerticlesForUndeployment();

				// Perform stages undeployments
				vertxManager.performStagedUndeployments();

				// Wait for successfull undeployment, maximum of undeployment
				// timeout
				int secondsLeft = undeploymentTimeout;
				while (vertxManager.getState() != VertxManagerState.UNDEPLOYMENT_SUCCESSFUL && secondsLeft > 0) {
					try {
						secondsLeft = secondsLeft - 1;
						Thread.sleep(1000l);
					} catch (InterruptedException e) {
						// ignore
					}
				}

				if (vertxManager.getState() == VertxManagerState.UNDEPLOYMENT_SUCCESSFUL) {
					logger.info("SYSTEM: Finished all undeployments - Performing server shutdown ...");
				} else {
					logger.warn("SYSTEM: Performing server shutdown (undeployments may not have been successful) ...");
				}

				vertxManager.shutdown();
			} catch (IllegalStateException e) {
				logger.error("Error while stopping server. Server may not have been undeployed cleanly. "
						+ "Continuing anyway ...", e);
			}
		}

		stagedVerticles = null;

		vertxManager = null;
		vertx = null;
		setState(LocalServerState.CONFIGURED);
		return true;
	}

	/**
	 * Stages all verticles that were staged earlier for undeployment.
	 */
	protected void stageVerticlesForUndeployment() {
		if (stagedVerticles != null) {
			logger.debug("Undeploying " + stagedVerticles.size() + " units that were staged for deployment earlier.");
			while (!stagedVerticles.isEmpty()) {
				String className = stagedVerticles.pop();
				vertxManager.stageForUndeployment(className, true);
			}
		} else {
			logger.debug("No list of staged verticles found. Nothing to undeploy.");
		}
	}
}
