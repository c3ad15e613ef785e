package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.HMIPFrameHandler;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.util.core.ServicePropertyHelper;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The adapter initialization (LocalServerBaseVerticleIdentifier.VERTICLE_ADAPTER_INITIALIZATION): brings up the
 * local radio modules. For n = 1, 2, ... as long as <code>Adapter.{n}.Type</code> is set:
 * <ul>
 * <li>the type must be {@value #ADAPTER_TYPE_HMIP_TRX}, an HmIP radio module on a serial line; another type is
 * refused with a log line;</li>
 * <li><code>Adapter.{n}.Port</code> is opened with {@link SerialCommDevice};</li>
 * <li>the module is identified (its application started if it is in its bootloader), its SGTIN, bootloader and
 * application version are read;</li>
 * <li>its access point (id = SGTIN) is taken from "devicemanagement.hmip.accesspoints" if it was loaded from
 * persistence, or created with the address "B" + the last 5 hex digits of the SGTIN;</li>
 * <li>the module gets the network key (<code>Network.Key</code>, or the file <code>Network.Key.File</code>, else the
 * default key that the writer hands to included devices, 0102030401020304...) and the access point's address; the
 * devices of the access point become its link partners, link partners that are no devices are removed;</li>
 * <li>the access point is persisted (ADD when created, SAVE when loaded), the adapter is put into
 * "localserver.hmip.trx.comm.adapter" under the access point id, and from then on its answers go to
 * {@link HMIPFrameHandler#QUEUE_RF_RESPONSE_HMIP} and its received frames to "rf.in.hmip" (as
 * {@link IncomingFrameDTO}); ACCESS_POINT_CONNECTED is notified.</li>
 * </ul>
 * The verticle has started when every module is done; a module that is missing, or does not answer within
 * {@value #ANSWER_TIMEOUT} ms, is logged and left out, and the server goes on without it. On stop the adapters are
 * taken out of the map, their access points marked disconnected and the ports closed.
 */
public class AdapterInitialization extends AbstractVerticle {

	/** Adapter.{n}.Type of an HmIP radio module on a serial line. */
	public static final String ADAPTER_TYPE_HMIP_TRX = "HMIP-TRX";

	/** The network key when none is configured: the one the writer hands to included devices. */
	private static final String DEFAULT_NETWORK_KEY = "01020304010203040102030401020304";

	/** How long the module may take to answer a command during initialization, in ms. */
	private static final long ANSWER_TIMEOUT = 5000;

	private static final String CALLER_ID = "adapterInitialization";

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(AdapterInitialization.class);

	/** The modules' answers awaited, by transaction id (negative, so never a transaction's). */
	private final Map<Integer, Promise<Object>> pending = new ConcurrentHashMap<>();

	private final AtomicInteger lastTransactionId = new AtomicInteger();

	private final List<ShareableHomeMaticIPTRXCommAdapter> adapters = new CopyOnWriteArrayList<>();

	/** One call of the adapter with the transaction id of the awaited answer. */
	private interface AdapterCall {
		void call(int transactionId) throws Exception;
	}

	@Override
	public void start(Promise<Void> startPromise) {
		List<Future> initializations = new ArrayList<>();
		for (int n = 1; ServiceProperties.has("Adapter.{0}.Type", n); n++) {
			String type = ServiceProperties.get("Adapter.{0}.Type", n);
			String port = ServiceProperties.get("Adapter.{0}.Port", n);
			if (!ADAPTER_TYPE_HMIP_TRX.equalsIgnoreCase(type)) {
				logger.error("SYSTEM: Adapter.{}: unknown type '{}' refused (known: {})", n, type, ADAPTER_TYPE_HMIP_TRX);
				continue;
			}
			ShareableHomeMaticIPTRXCommAdapter adapter;
			try {
				adapter = new ShareableHomeMaticIPTRXCommAdapter(new SerialCommDevice(port));
			} catch (Exception | LinkageError e) {
				logger.error("SYSTEM: Adapter.{}: port '{}' cannot be opened, going on without it: {}", n, port,
						e.getMessage());
				continue;
			}
			adapters.add(adapter);
			int number = n;
			initializations.add(new Initialization(port, adapter).run().otherwise(cause -> {
				logger.error("SYSTEM: Adapter.{} on {}: initialization failed, going on without it: {}", number, port,
						cause.getMessage());
				adapters.remove(adapter);
				adapter.close();
				return null;
			}));
		}
		CompositeFuture.all(initializations).onComplete(done -> startPromise.complete());
	}

	@Override
	public void stop() {
		LocalMap<String, ICommunicationAdapter> commAdapters = vertx.sharedData()
				.getLocalMap("localserver.hmip.trx.comm.adapter");
		LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData()
				.getLocalMap("devicemanagement.hmip.accesspoints");
		for (ShareableHomeMaticIPTRXCommAdapter adapter : adapters) {
			String accessPointId = adapter.getAccessPointId();
			if (accessPointId != null && commAdapters.get(accessPointId) == adapter) {
				commAdapters.remove(accessPointId);
				ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointId);
				if (accessPoint != null) {
					accessPoint.setConnected(false);
				}
			}
			adapter.close();
		}
		adapters.clear();
	}

	/**
	 * Sends a command and gives its answer: the response data of an ACK; any other answer, or none in time, fails.
	 */
	private Future<Object> ask(AdapterCall call) {
		int transactionId = lastTransactionId.decrementAndGet();
		Promise<Object> answer = Promise.promise();
		pending.put(transactionId, answer);
		vertx.setTimer(ANSWER_TIMEOUT, timer -> {
			if (pending.remove(transactionId) != null) {
				answer.fail("the radio module did not answer within " + ANSWER_TIMEOUT + " ms");
			}
		});
		try {
			call.call(transactionId);
		} catch (Exception e) {
			pending.remove(transactionId);
			answer.tryFail(e);
		}
		return answer.future();
	}

	private void answered(HMIPTRXCommAdapterResponse response) {
		Promise<Object> answer = pending.remove(response.getTransactionId());
		if (answer == null) {
			return;
		}
		if (response.getResponsetype() == HMIPTRXResponseType.ACK && response.isCommandSuccess()) {
			answer.complete(response.getResponsedata());
		} else {
			answer.fail("the radio module answered " + response);
		}
	}

	/** The initialization of one module. */
	private class Initialization {

		private final String port;
		private final ShareableHomeMaticIPTRXCommAdapter adapter;
		private final IResponseListener listener = response -> context.runOnContext(v -> answered(response));
		private String identify;
		private String sgtin;
		private String bootloaderVersion;
		private ShareableHMIPAccessPoint accessPoint;
		private boolean created;

		Initialization(String port, ShareableHomeMaticIPTRXCommAdapter adapter) {
			this.port = port;
			this.adapter = adapter;
		}

		Future<Void> run() {
			adapter.addResponseListener(listener);
			return ask(tx -> adapter.getIdentify(port, tx))
					.compose(answer -> answer.toString().endsWith("_Bl")
							? ask(tx -> adapter.startApplication(port, tx)).compose(v -> ask(tx -> adapter.getIdentify(port, tx)))
							: Future.succeededFuture(answer))
					.compose(answer -> {
						identify = answer.toString();
						return ask(tx -> adapter.getSGTIN(port, tx));
					}).compose(answer -> {
						sgtin = answer.toString();
						adapter.setAccessPointId(sgtin);
						return ask(tx -> adapter.getBootloaderVersion(sgtin, tx));
					}).compose(answer -> {
						bootloaderVersion = answer.toString();
						return ask(tx -> adapter.getApplicationVersion(sgtin, tx));
					}).compose(answer -> {
						createOrLoadAccessPoint(answer.toString());
						return ask(tx -> adapter.setNetworkKey(ByteArrayUtils.getBytes(
								ServicePropertyHelper.get("Network.Key", "Network.Key.File", DEFAULT_NETWORK_KEY)), sgtin, tx));
					}).compose(v -> ask(tx -> adapter.setDefaultIP(Integer.parseInt(accessPoint.getAddress(), 16), sgtin, tx)))
					.compose(v -> ask(tx -> adapter.getLinkPartnerList(sgtin, tx)))
					.compose(partners -> updateLinkPartners((byte[][]) partners))
					.compose(v -> backUpNetworkKey())
					.compose(v -> persist())
					.onComplete(done -> adapter.removeResponseListener(listener))
					.map(v -> {
						register();
						return null;
					});
		}

		private void createOrLoadAccessPoint(String applicationVersion) {
			logger.info("SYSTEM: AP {}: radio module on {} identified: {}, bootloader {}, application {}", sgtin, port,
					identify, bootloaderVersion, applicationVersion);
			LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData()
					.getLocalMap("devicemanagement.hmip.accesspoints");
			accessPoint = accessPoints.get(sgtin);
			created = accessPoint == null;
			if (created) {
				accessPoint = new ShareableHMIPAccessPoint(vertx, sgtin);
				accessPoints.put(sgtin, accessPoint);
				vertx.sharedData().<String, String>getLocalMap("devicemanagement.hmip.accesspoints.router")
						.putIfAbsent(sgtin, sgtin);
			}
			if (accessPoint.getAddress() == null) {
				accessPoint.setAddress("B" + sgtin.substring(sgtin.length() - 5));
			}
			accessPoint.setIdentifyString(identify);
			accessPoint.getVersionInformation().setCoprocessorBootloaderVersionAsMajorMinorPatch(bootloaderVersion);
			accessPoint.getVersionInformation().setCoprocessorApplicationVersionAsMajorMinorPatch(applicationVersion);
			logger.info("SYSTEM: AP {}: access point {}, address {}, {} devices", sgtin,
					created ? "created" : "loaded", accessPoint.getAddress(), accessPoint.getDeviceMap().size());
		}

		/** The devices of the access point become the module's link partners, and only they. */
		private Future<Object> updateLinkPartners(byte[][] partners) {
			Set<String> partnerAddresses = new HashSet<>();
			for (byte[] partner : partners) {
				partnerAddresses.add(ByteArrayUtils.getHexString(partner));
			}
			Future<Object> done = Future.succeededFuture();
			for (String address : accessPoint.getDeviceMap().keySet()) {
				if (!partnerAddresses.remove(address)) {
					done = done.compose(v -> ask(tx -> adapter.addLinkPartner(ByteArrayUtils.getBytes(address), sgtin, tx)));
				}
			}
			for (String address : partnerAddresses) {
				done = done.compose(v -> ask(tx -> adapter.removeLinkPartner(ByteArrayUtils.getBytes(address), sgtin, tx)));
			}
			logger.debug("AP {}: radio module has {} link partners; {} devices", sgtin, partners.length,
					accessPoint.getDeviceMap().size());
			return done;
		}

		/** The module's encrypted network key is backed up once (the ".apkx" file), as a remote access point's is. */
		private Future<Object> backUpNetworkKey() {
			if (accessPoint.getNwkExchangeState() != AccessPointNetworkKeyExchangeState.BACKUP_NEEDED) {
				return Future.succeededFuture();
			}
			return ask(tx -> adapter.getEncryptedNetworkKey(sgtin, tx)).map(key -> {
				vertx.eventBus().send("persistence.hmip", new PersistenceAccessPointNetworkKeyExchangeCommandDTO(
						PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA, sgtin,
						new AccessPointNetworkKeyExchangeDTO((EncryptedNetworkKey) key)).toJson());
				accessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.BACKUP_DONE);
				return null;
			});
		}

		private Future<Void> persist() {
			Promise<Void> persisted = Promise.promise();
			PersistenceCommandType command = created ? PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT
					: PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT;
			vertx.eventBus().send("persistence.hmip", new PersistenceAccessPointCommandDTO(command, sgtin).toJson(),
					reply -> {
						if (reply.succeeded()) {
							logger.info("SYSTEM: AP {}: access point persisted", sgtin);
						} else {
							logger.error("SYSTEM: AP {}: access point not persisted: {}", sgtin, reply.cause().getMessage());
						}
						persisted.complete();
					});
			return persisted.future();
		}

		/** From now on the module serves the access point's transactions. */
		private void register() {
			HMIPFrameHandler.listenTo(vertx, adapter);
			vertx.sharedData().<String, ICommunicationAdapter>getLocalMap("localserver.hmip.trx.comm.adapter")
					.put(sgtin, adapter);
			accessPoint.setConnected(true);
			vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(sgtin, CALLER_ID, -1,
					BackendNotificationType.ACCESS_POINT_CONNECTED).toJson());
			logger.info("SYSTEM: AP {}: radio module on {} ready", sgtin, port);
		}
	}
}
