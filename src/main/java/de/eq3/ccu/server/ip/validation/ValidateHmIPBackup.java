/*
 * Checks from the command line whether a backup directory can be restored on this system, ending
 * the JVM with an exit code that names the outcome. main runs fixed steps in order: it loads
 * properties, fills shared Vert.x maps with device types, reads access points and devices with
 * Kryo, and reads the key exchange JSON. It then opens the serial adapter and asks for its SGTIN.
 * The answer arrives later through the listener callbacks. If the adapter asks for a key exchange,
 * a dry-run key server request is sent, and its reply reaches update(). State flows through
 * instance fields: dataDirectory is set in step 3, backupAccessPointId in step 4 and
 * encryptedNetworkKey in step 5. Each step relies on the fields set before it.
 */
package de.eq3.ccu.server.ip.validation;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.IDeviceDescription;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import de.eq3.cbcs.devicedescription.devicespecification.DeviceDescriptionReader;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HmIPAdapterMic;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import de.eq3.cbcs.persistence.kryo.HMIPAccessPointSerializer;
import de.eq3.cbcs.persistence.kryo.HMIPDeviceSerializer;
import de.eq3.cbcs.persistence.kryo.VersionendPersistentDevice;
import de.eq3.cbcs.server.core.AbstractServer;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.InvalidChannelIndexException;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerOperation;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerReplyAndInclusionDataContainer;
import de.eq3.cbcs.server.local.base.internal.ShareableHomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.management.VertxManager;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * <p>
 * Validation of a HmIP Backup:
 *  - The persistence directory must exist and be readable
 *  - The access point file and the access point network key exchange file must exist
 * </p>
 *
 */
public class ValidateHmIPBackup extends AbstractServer implements IHmIPAdapterValidationResultListener, Observer {
	
    /**
     * Suffix of Kryo-serialized access point files in the persistence directory; each such file is
     * loaded in step 4.
     */
    private static final String ACCESS_POINT_CONFIG_FILE_SUFFIX = ".ap";

    /**
     * Suffix of the JSON key exchange file, named after the primary access point ID.
     */
    private static final String ACCESS_POINT_KEY_EXCHANGE_CONFIG_FILE_SUFFIX = ".apkx";
    
    /**
     * A ".dev" file is always loaded. A ".new" file is loaded only under the condition in
     * loadAndValidateAllDevices. A ".old" file is never loaded itself and only serves as a marker
     * for ".new".
     */
    private static final String DEVICE_CONFIG_FILE_SUFFIX = ".dev";
    private static final String DEVICE_CONFIG_FILE_NEW_SUFFIX = ".new";
    private static final String DEVICE_CONFIG_FILE_OLD_SUFFIX = ".old";
    
    /**
     * Static and null until initialize() runs, so main may log only after that call.
     */
    protected static IEQ3Logger logger;
    
    protected Vertx vertx = null;

    protected VertxManager vertxManager = null;

    protected ShareableHomeMaticIPTRXCommAdapter adapter = null;
    
    /**
     * Set in step 4 to the single access point whose LAN router state is PRIMARY. Later steps
     * build the key exchange file name and key server request from it.
     */
    private String backupAccessPointId = null;
    /**
     * Filled in step 5 from the key exchange file and read in notifyAdapterExchangeMIC.
     */
    private EncryptedNetworkKey encryptedNetworkKey = null;
    
    /**
     * Backup base path concatenated with Persistence.Home, with no separator inserted between
     * them.
     */
    private String dataDirectory;
	private Kryo kryo;
    private HMIPDeviceSerializer deviceSerializer;
    private HMIPAccessPointSerializer accessPointSerializer;

    /**
     * Keyed by access point ID. Step 4 fills it, and the device serializer receives it so that
     * deserialized devices can refer to their access point.
     */
    private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
    private LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap;
	
	/**
	 * Handle of the 15 second key server timeout, kept so that update() can cancel it.
	 */
	private long keyServerTimerId;

    /**
     * The main method initializes the backup validation.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) throws ClassNotFoundException, IOException {
    	// Exactly two or three arguments are accepted; any other count prints usage and exits with
    	// -1.
    	if ((args.length < 2) || (args.length > 3)) {
    		System.out.println("Wrong arguments: ");
    		System.out.println("\t HmIP-Configuration-File Backup-Base-Directory [validateDevices]");
    		System.out.println("Example arguments:");
    		System.out.println("/etc/crRFD.conf /tmp/backup/");
    		System.out.println("/etc/crRFD.conf /tmp/backup/ false");
    		System.exit(-1);
    	}
    	String hmIPConfigurationFile = args[0];
        // Properties must be loaded before anything below reads them, including the include
        // handling and the steps inside initialize().
        ServiceProperties.init(hmIPConfigurationFile);
    	String backupBasePath = args[1];
    	// With two arguments, devices are validated. A third argument enables it only if it equals
    	// "true" ignoring case, so "TRUE" gives true and "yes" or "false" give false.
    	boolean validateDevices = ((args.length < 3) || Boolean.parseBoolean(args[2]));

        String usrLocalBackupDir = backupBasePath;
        // additional config files are loaded from the backup directory
        if (ServiceProperties.has("Config.Include")) {
            String configDir = ServiceProperties.get("Config.Dir");
            // This is plain string concatenation, so the base path must end with a separator or
            // Config.Dir must start with one. For example, "/tmp/backup/" plus "etc/x" gives
            // "/tmp/backup/etc/x".
            configDir = usrLocalBackupDir + configDir;
            ServiceProperties.addOrReplaceConfig("Config.Dir", configDir);
            ServiceProperties.loadAdditionalConfigFiles();
        }
        
        ValidateHmIPBackup validateHmIPBackup = new ValidateHmIPBackup();
        
        // Must run first: it assigns the logger and the shared maps that every later step uses.
        validateHmIPBackup.initialize();

        logger.info("VALIDATION Step 2: initialize device descriptions Base path: {}", usrLocalBackupDir);
        validateHmIPBackup.initDeviceDescriptionsMap(usrLocalBackupDir);
        
        logger.info("VALIDATION Step 3: initialize kryo persistence persistence home: {} Base path: {}",
        		ServiceProperties.get("Persistence.Home"), usrLocalBackupDir);
        // The persistence path is built by the same concatenation rule as Config.Dir.
        validateHmIPBackup.initKryo(ServiceProperties.get("Persistence.Home"), usrLocalBackupDir);
        
        logger.info("VALIDATION Step 4: Load and validate access point");
        validateHmIPBackup.loadAndValidateAccessPoint();

        logger.info("VALIDATION Step 5: Load and validate access point key exchange data");
        validateHmIPBackup.loadAndValidateAccessPointKeyExchangeData();
        
        // Steps 7 and 8 still run when device validation is turned off.
        if (validateDevices) {
            logger.info("VALIDATION Step 6: Load and validate devices");
        	validateHmIPBackup.loadAndValidateAllDevices();
        }

        logger.info("VALIDATION Step 7: initialize adapter");
        try {
            // Any failure opening the serial device ends the process with exit code 6.
            validateHmIPBackup.initializeAdapter();
        }
        catch (Exception e) {
        	e.printStackTrace();
            System.exit(6);
        }

        logger.info("VALIDATION Step 8: validate adapter");
        // main returns after this call. The final exit comes from a callback on this object:
        // notify methods or update().
        validateHmIPBackup.validateAdapter();
    }

    @Override
    public synchronized void initialize() throws ClassNotFoundException {
        super.initialize();
        
        logger = EQ3LoggerFactory.getLogger(ValidateHmIPBackup.class);

        VertxOptions vertxOptions = new VertxOptions();
        // The worker pool size defaults to 20 when the property is absent.
        vertxOptions.setWorkerPoolSize(ServiceProperties.getInt("Vertx.WorkerPoolSize", 20));
        vertxManager = new VertxManager( VertxManager.DEPLOY_BY_CONTRACT, false, vertxOptions );

        vertx = vertxManager.getVertxInstance();

        // The map names must match the ones the serializers and device loading use, because Vert.x
        // local maps are looked up by name within this instance.
        deviceTypesMap = vertx.sharedData().getLocalMap( "devicemanagement.hmip.devicetypes" );
        
        accessPointMap = vertx.sharedData().getLocalMap( "devicemanagement.hmip.accesspoints" );
    }

	/*
	* Read and store channel definitions and device definitions from the local filesystem in a shared map
	* 
	* @param backupBasePath Base path for the device descriptions directory
	*/	
	private void initDeviceDescriptionsMap(String backupBasePath) {
		String pathDeviceDescriptions = ServiceProperties.get( "DeviceDescriptionsHome" );
		// When the property is null or empty it is passed on unchanged, without the backup prefix.
		if (pathDeviceDescriptions != null && !pathDeviceDescriptions.isEmpty()) {
			pathDeviceDescriptions = backupBasePath+pathDeviceDescriptions;
		}
		ChannelTypeReader ctReader = new ChannelTypeReader(pathDeviceDescriptions);
		ctReader.loadChannelTypeDefinitions();

		DeviceDescriptionReader dReader = new DeviceDescriptionReader(pathDeviceDescriptions);
		List<IDeviceDescription> deviceDescriptionList = dReader.loadChannelTypeDefinitions();

		for( IDeviceDescription devDescription : deviceDescriptionList ) {
			for( DeviceType devType : devDescription.getDeviceTypeList() ) {
				DeviceTypeMapKey deviceTypeMapKey = new DeviceTypeMapKey( devType );
				// Device types are grouped by their map key. Types with equal keys are added to
				// the same list, which is created on first use.
				ShareableDeviceTypeList devTypeList = deviceTypesMap.get( deviceTypeMapKey );
				if( devTypeList == null ) {
					devTypeList = new ShareableDeviceTypeList();
					deviceTypesMap.put( deviceTypeMapKey, devTypeList );
				}
				devTypeList.add( devType );
			}
		}
	}

    /**
     * Initializes the kryo serializer and checks the persistence directory
     *
     * @param persistenceHome Persistence directory
     * @param usrLocalBackupDir base path for the persistence directory
     */
    private void initKryo(String persistenceHome, String usrLocalBackupDir) {
		this.dataDirectory = usrLocalBackupDir+persistenceHome;
        // The device serializer receives both maps, so device types (step 2) and access points
        // (step 4) must already be present when devices are read in step 6.
        deviceSerializer = new HMIPDeviceSerializer( deviceTypesMap, accessPointMap );
        accessPointSerializer = new HMIPAccessPointSerializer( vertx );
        kryo = new Kryo();
        // Kryo's default serializers also apply to subclasses. readClassAndObject picks the
        // serializer from the class recorded in each file.
        kryo.addDefaultSerializer( ShareableHMIPDevice.class, deviceSerializer );
        kryo.addDefaultSerializer( ShareableHMIPAccessPoint.class, accessPointSerializer );
        
        logger.info( "VALIDATION Step 3.1: kryo persistence directory {}", dataDirectory );
        Path dataDirectoryPath = Paths.get( dataDirectory );
        // The checks run in order: exists, is a directory, is readable. The first one that fails
        // logs its reason and exits with code 1.
        if( !Files.exists( dataDirectoryPath ) ) {
            logger.error( "The persistence directory "+dataDirectoryPath+" doesn't exist" );
            System.exit(1);
        }
        else if( !Files.isDirectory( dataDirectoryPath ) ) {
            logger.error( "The persistence directory "+dataDirectoryPath+" is not a directory" );
            System.exit(1);
        }
        else if( !Files.isReadable( dataDirectoryPath ) ) {
            logger.error( "The persistence directory "+dataDirectoryPath+" is not readable" );
            System.exit(1);
        }
    }
    
    private void loadAndValidateAccessPoint() {
        Path dataDirectoryPath = Paths.get( dataDirectory );
        try( DirectoryStream<Path> files = Files.newDirectoryStream( dataDirectoryPath ) ) {
            for( Path filePath: files ) {
                String filename = filePath.getFileName().toString();
                if( filename.endsWith( ACCESS_POINT_CONFIG_FILE_SUFFIX ) ) {
                    try {
                        // The path is rebuilt from dataDirectory and the file name, and it points
                        // to the same file as filePath.
                        InputStream inputStream = Files.newInputStream( Paths.get( dataDirectory+getSeparator()+filename ) );
                        Input input = new Input( inputStream );
                        Object deserizedObject = kryo.readClassAndObject( input );
                        inputStream.close();
                        
                        ShareableHMIPAccessPoint deserizedAccessPoint = (ShareableHMIPAccessPoint)deserizedObject;
                        // Access points are keyed by ID, so a second file with the same ID
                        // replaces the earlier entry.
                        accessPointMap.put( deserizedAccessPoint.getID(), deserizedAccessPoint );
                        
                        if(logger.isDebugEnabled()) {
                            logger.debug("Load access point from file: "+deserizedAccessPoint.getID());
                        }
                    }
                    catch ( IOException | KryoException e ) {
                        logger.error("The config file "+filename+" could not be read or parsed", e );
                        System.exit(1);
                    }
                }
            }
        }
        catch (IOException e) {
            logger.error("The files in the directory "+dataDirectoryPath+" could not be listed" );
            System.exit(1);
        }
        
        // Exactly one PRIMARY access point is required. With three access points of which one is
        // PRIMARY, validation passes. With none or with two, it exits with code 1.
        for (String accessPointId : accessPointMap.keySet()) {
            ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointId);
            if (accessPoint.getLanRouterState() == LanRouterState.PRIMARY) {
                if (backupAccessPointId != null) {
                	logger.error( "More than one primary access point found {} and {}. There are {} access points in persistence",
                			backupAccessPointId, accessPointId, accessPointMap.size() );
                    System.exit(1);
                }
                backupAccessPointId = accessPointId;
            }
        }
        if (backupAccessPointId == null) {
        	logger.error( "No primary access point could be found. There are {} access points in persistence",
                    accessPointMap.size() );
            System.exit(1);
        }
    }
    
    private void loadAndValidateAccessPointKeyExchangeData() {
        // The file is named <dataDirectory><separator><primary ID>.apkx. For example, "/b/p", "/"
        // and ID "A" give "/b/p/A.apkx".
        Path apKeyExchangeFile = Paths.get( getAccessPointNetworkKeyExchangeFilePath( backupAccessPointId ) );
        AccessPointNetworkKeyExchangeDTO keyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
        
        if (Files.exists(apKeyExchangeFile)) {
            try {
                byte[] buffer = Files.readAllBytes( apKeyExchangeFile );
                // The bytes are decoded with the platform default charset before the JSON is
                // parsed.
                JsonObject json = new JsonObject(new String(buffer));
                keyExchangeDTO.init(json);
            } catch ( IOException e ) {
            	logger.error( "AP "+backupAccessPointId+": The config file for the AP network key exchange could not be read", e );
                System.exit(1);
            }
        }
        else {
        	logger.error( "AP {}: The network key exchange persistence file is missing", backupAccessPointId );
            System.exit(1);
        }
        // This is reached only when the file was read; every failure path above exits first.
        this.encryptedNetworkKey = keyExchangeDTO.getEncryptedNetworkKey();
    }
	
	/**
	 * Deserializes all devices in the persistence directory
	 *
	 * Backup files with ".old" should be ignored
	 * Backup files with ".new" should be loaded only if  there are no files with the normal suffix and a file with ".old" suffix
	 */
	private void loadAndValidateAllDevices() {

		// This map is filled only here; deserialized devices are also registered with their access
		// point below.
		LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap( "devicemanagement.hmip.devices" );

		Path dataDirectoryPath = Paths.get( dataDirectory );
		try( DirectoryStream<Path> files = Files.newDirectoryStream( dataDirectoryPath ) ) {
			for( Path filePath: files ) {
				boolean loadFile = false;
				String filename = filePath.getFileName().toString();
				if( filename.endsWith( DEVICE_CONFIG_FILE_SUFFIX ) ) {
					loadFile = true;
				}
				else if( filename.endsWith( DEVICE_CONFIG_FILE_NEW_SUFFIX ) ) {
					// For "x.new" this checks "x.dev" and "x.old". "x.new" is loaded only when
					// "x.dev" is missing and "x.old" exists.
					String configFileName = filename.replace( DEVICE_CONFIG_FILE_NEW_SUFFIX, DEVICE_CONFIG_FILE_SUFFIX );
					Path configFile = Paths.get( dataDirectory+getSeparator()+configFileName );
					String oldConfigFileName = filename.replace( DEVICE_CONFIG_FILE_NEW_SUFFIX, DEVICE_CONFIG_FILE_OLD_SUFFIX );
					Path oldConfigFile = Paths.get( dataDirectory+getSeparator()+oldConfigFileName );
					if( !Files.exists( configFile ) && Files.exists( oldConfigFile ) ) {
						loadFile = true;
					}
				}
				if (loadFile) {
					try {
						InputStream inputStream = Files.newInputStream( Paths.get( dataDirectory+getSeparator()+filename ) );
						Input input = new Input( inputStream );
						Object deserizedObject = kryo.readClassAndObject( input );
						inputStream.close();
						VersionendPersistentDevice persistentDevice = null;
						// Both the versioned wrapper and a plain PersistentDevice are accepted; a
						// plain one is wrapped. Any other content is skipped with a debug log and
						// does not cause an exit.
						if (deserizedObject instanceof VersionendPersistentDevice) {
							persistentDevice = (VersionendPersistentDevice)deserizedObject;
						}
						else if (deserizedObject instanceof PersistentDevice) {
							persistentDevice = new VersionendPersistentDevice( (PersistentDevice)deserizedObject );
						}
						else {
							if(logger.isDebugEnabled()) {
								logger.debug("Invalid file content: "+filename);
							}
							continue;
						}

						ShareableHMIPDevice deserizedDevice = persistentDevice.getDevice();

						// The access point comes from the device serializer, which resolves it
						// through accessPointMap.
						ShareableHMIPAccessPoint accessPoint = (ShareableHMIPAccessPoint)deserizedDevice.getAccessPoint();

						// Only the configuration values at index 0 are handed to the access point
						// with the device.
						JsonObject deviceConfiguration = persistentDevice.getConfiguration().getConfigurationValues(0);
						accessPoint.addExistingDevice( deserizedDevice, deviceConfiguration );

						deviceMap.put( deserizedDevice.getID(), deserizedDevice );
						if(logger.isDebugEnabled()) {
							logger.debug("Load device from file: "+deserizedDevice.getID());
						}
					}
					catch ( IOException | KryoException e ) {
						logger.error("The config file "+filename+" could not be read or parsed", e );
						System.exit(4);
					}
					catch ( InvalidChannelIndexException e ) {
						logger.error("The config file "+filename+" could not be read or parsed", e );
						System.exit(4);
					}
				}
			}
		}
		catch( IOException e ) {
			logger.error("The files in the directory "+dataDirectoryPath+" could not be listed" );
			System.exit(4);
		}
	}
	
	private void initializeAdapter() throws Exception {
		int adapterNumber=1;
		// The property key has the adapter number 1 as its placeholder argument.
		String port = ServiceProperties.get("Adapter.{0}.Port", adapterNumber);
		adapter = new ShareableHomeMaticIPTRXCommAdapter(new SerialCommDevice(port));
	}
	
	private void validateAdapter() {
		// The listener receives this object as the result listener and the primary access point
		// ID. It is registered for responses and identify messages before the SGTIN request is
		// sent, so the reply cannot arrive unhandled.
		HmIPBackupValidationAdapterResponseListener responseListener = new HmIPBackupValidationAdapterResponseListener(adapter, this, backupAccessPointId);
		adapter.addResponseListener(responseListener);
		adapter.addIdentifyReceivedListener(responseListener);
		
		try {
			// If the request itself throws, the result is handled as an initialization error,
			// which gives exit code 7.
			adapter.getSGTIN(0);
		}
		catch (Exception e) {
			notifyAdapterInitializationError();
		}
	}

	private void closeAdapter() {
		if (adapter != null) {
			try {
				// Close errors are only printed, so the System.exit call that follows in each
				// caller still runs.
				adapter.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @see de.eq3.ccu.server.ip.validation.IHmIPAdapterValidationResultListener#notifyAdapterInitializationError()
	 */
	@Override
	public void notifyAdapterInitializationError() {
		closeAdapter();
		// Exit code 7 is also used when validateAdapter fails to send the SGTIN request.
		System.exit(7);
	}

	/**
	 * @see de.eq3.ccu.server.ip.validation.IHmIPAdapterValidationResultListener#notifyAdapterUnsupportedType()
	 */
	@Override
	public void notifyAdapterUnsupportedType() {
		closeAdapter();
		// Exit code 8 is shared with the unsupported version case.
		System.exit(8);
	}

	/**
	 * @see de.eq3.ccu.server.ip.validation.IHmIPAdapterValidationResultListener#notifyAdapterUnsupportedVersion()
	 */
	@Override
	public void notifyAdapterUnsupportedVersion() {
		closeAdapter();
		System.exit(8);
	}

	/**
	 * @see de.eq3.ccu.server.ip.validation.IHmIPAdapterValidationResultListener#notifyAdapterExchangeMIC(java.lang.String, de.eq3.cbcs.lib.hmiptrxcommadapter.HmIPAdapterMic)
	 */
	@Override
	public void notifyAdapterExchangeMIC(String newAccessPointId, HmIPAdapterMic adapterMic) {
		// The serial adapter is no longer needed; the rest of the check talks only to the key
		// server.
		closeAdapter();

		logger.info( "VALIDATION Step 9: start dry run of key exchange" );
		
		// If update() does not cancel this timer within 15000 ms, the process exits with code 2.
		keyServerTimerId = vertx.setTimer( 15000, event -> {
			logger.error("Could not get a response of the FrontendServer within 15 seconds");
			System.exit(2);
		});
		
		// The request combines the primary access point ID, the new access point ID as bytes, the
		// adapter's nonce and MIC, and the stored key exchange fields, followed by fixed
		// zero-filled arrays and constants.
		InclusionKeyServerRequestDTO requestDTO = new InclusionKeyServerRequestDTO(backupAccessPointId, 
				ByteArrayUtils.getBytes(newAccessPointId), 
				adapterMic.getNonce(),
				adapterMic.getMic(),
				encryptedNetworkKey.getMicNwk2(),
				encryptedNetworkKey.getEncNwk2(),
				encryptedNetworkKey.getMicNwk(),
				encryptedNetworkKey.getOtk(),
				encryptedNetworkKey.getNonceNwk2(),
				new byte[3],
				new byte[3],
				(byte)0,
				0,
				1);
		
		// This object is passed as the Observer, so the key server reply is delivered to update().
		KeyServerOperation keyServerOperation = new KeyServerOperation( vertx, this );
		keyServerOperation.execute( requestDTO.getAccessPointId(),
				requestDTO.getAccessPointNonce(),
				requestDTO.getJoiningDeviceSgtin(),
				requestDTO.getJoiningDeviceNonce(),
				requestDTO.getJoiningDeviceMic(),
				requestDTO.getEncryptedNetworkKey(),
				requestDTO.getNetworkKeyMic(),
				requestDTO.getManufacturerFirmwareVersion(),
				requestDTO);
	}

	/**
	 * @see de.eq3.ccu.server.ip.validation.IHmIPAdapterValidationResultListener#notifyAccessPointSgtinMatching()
	 */
	@Override
	public void notifyAccessPointSgtinMatching() {
		closeAdapter();
		logger.info("No access point exchange needed, the backup is from this system");
		// Exit code 0 here means the backup already belongs to this access point and no key server
		// call is made.
		System.exit(0);
	}

	@Override
	public void update(Observable o, Object arg) {
		// The timer is cancelled first so that the timeout cannot exit with code 2 after a reply
		// has arrived.
		vertx.cancelTimer(keyServerTimerId);
		KeyServerReplyAndInclusionDataContainer container = (KeyServerReplyAndInclusionDataContainer)arg;
		JsonObject keyServerReply = container.getKeyServerReply();
		// The non-short-circuit | evaluates all three lookups, which gives the same result as ||.
		// Any one of the three keys missing leads to exit code 3; all three present leads to 0.
		if (keyServerReply.getString( "jdEncNWK" ) == null | 
				keyServerReply.getString( "jdEncNWKMIC" ) == null |
				keyServerReply.getString( "nonceKS" ) == null) {
			System.exit(3);
		}
		else {
			logger.info("Received positive response from KeyServer, exchange should be possible");
			System.exit(0);
		}
	}
	
	private String getAccessPointNetworkKeyExchangeFilePath( String accessPointID ) {
		return dataDirectory + getSeparator() + accessPointID + ACCESS_POINT_KEY_EXCHANGE_CONFIG_FILE_SUFFIX;
	}

	private static String getSeparator() {
		// The platform separator is used, for example "/" on Unix-like systems.
		return FileSystems.getDefault().getSeparator();
	}
}
