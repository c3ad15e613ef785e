/*
 * Bridges HomeMatic IP radio frames between locally attached access points and LAN routers reached
 * over UDP, running as a Vert.x verticle. Frames from a local adapter arrive on the event bus, may
 * be merged when they are route-management responses, and are then wrapped in a routing header,
 * given an 8-byte MIC, encrypted with a routing key and sent either unicast or to the multicast
 * group. UDP frames from routers are matched to a router access point by source address, must
 * carry router security and a rising sequence number, and are decrypted before being answered as
 * backbone control or rebuilt as MAC frames. Rebuilt frames go to the master's adapter as queued
 * tasks. Adapter work such as fetching a routing key, sending frames or enabling routing is queued
 * per access point in a RoutingTaskList. Each transaction ends when a matching adapter response
 * arrives or a timeout timer fires, and then the next task starts.
 */
package de.eq3.cbcs.lib.lanrouting;

import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.NetworkRoutingSubsystem;
import de.eq3.cbcs.lib.lanrouting.protocol.RouterFrameContentType;
import de.eq3.cbcs.lib.lanrouting.protocol.RouterSecurityControl;
import de.eq3.cbcs.lib.lanrouting.protocol.RoutingHeader;
import de.eq3.cbcs.lib.lanrouting.util.IUdpFrameReceivedListener;
import de.eq3.cbcs.lib.lanrouting.util.RoutingKey;
import de.eq3.cbcs.lib.lanrouting.util.RoutingMetaData;
import de.eq3.cbcs.lib.lanrouting.util.task.AddMulticastFilterTask;
import de.eq3.cbcs.lib.lanrouting.util.task.DecryptRoutingProtocolFrameTask;
import de.eq3.cbcs.lib.lanrouting.util.task.EnableRoutingTask;
import de.eq3.cbcs.lib.lanrouting.util.task.GetRoutingKeyTask;
import de.eq3.cbcs.lib.lanrouting.util.task.IRoutingTask;
import de.eq3.cbcs.lib.lanrouting.util.task.RoutingTaskList;
import de.eq3.cbcs.lib.lanrouting.util.task.RoutingTaskType;
import de.eq3.cbcs.lib.lanrouting.util.task.SendRoutedFrameTask;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementCommandType;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteResponse;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteResponseFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponse;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponseFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServicePropertyHelper;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The lan routing worker handles the LAN routing communication between the access points and their LAN routers.
 * 
 */
@WaitForCondition(value = "connector.open")
public class LanRoutingWorker extends AbstractVerticle
        implements IUdpFrameReceivedListener, IResponseListener
{

	/**
	 * Created in start(); it receives every UDP frame into onFrameReceived and carries every
	 * outgoing routing and backbone control frame.
	 */
	private UdpServer udpServer;
	/**
	 * Stays null unless the Network.Key property is set; when present (16 bytes, checked in start)
	 * router keys are derived locally from it instead of being negotiated through an adapter.
	 */
	private byte[] networkKey = null;
	/**
	 * Shared Vert.x map of access points keyed by ID; it is used to resolve masters by ID and is
	 * scanned linearly to find a router by its address.
	 */
	private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
	/**
	 * Keyed by access point ID and holding both kinds of entries: master keys are created in
	 * initRoutingOfAccessPoint, router keys in onFrameReceived. A RoutingKey object is placed here
	 * and in its GetRoutingKeyTask, so filling it in responseReceived updates the map entry too.
	 */
	private Map<String, RoutingKey> routingKeys = new HashMap<>();

	/**
	 * Shared per-router state keyed by the router's ID: host, port, last-seen time and the last
	 * accepted sequence number (-1 is treated as unknown). Entries are created on the first
	 * received frame.
	 */
	private LocalMap<String, RoutingMetaData> routingMetaDatas;
	/**
	 * Shared map of communication adapters keyed by access point ID; its keys decide which access
	 * points are initialized at start, and its values are cast to HomeMaticIPTRXCommAdapter before
	 * use.
	 */
	private LocalMap<String, ICommunicationAdapter> commAdapterMap;
	/**
	 * One lazily created task list per access point ID; all adapter work for that ID runs through
	 * it one transaction at a time.
	 */
	private Map<String, RoutingTaskList> accesspointRoutingTaskList = new HashMap<>();
	/**
	 * Pending merged route or routing table responses keyed by
	 * "accessPointId:destination:frameType". An entry is removed when 30 responses are gathered or
	 * when the COMBINATION_DELAY timer fires.
	 */
	private Map<String, IHomeMaticIPFrame> combinationFrameMap = new HashMap<>();

	/**
	 * Holds only the most recent timeout or retry timer per access point ID; a new timer
	 * overwrites the stored id, and responseReceived cancels whatever id is stored.
	 */
	private final Map<String, Long> timerIds = new HashMap<>();
	/**
	 * Put into each router configuration frame and post-incremented; as a Java byte it wraps from
	 * 127 to -128 after 128 frames.
	 */
	private byte configurationSequenceNumber = 0;
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger( LanRoutingWorker.class );

	/**
	 * Upper bound on the summed payload lengths of responses packed into one split route or
	 * routing table response frame sent to the local adapter.
	 */
	private final static int MAXIMUM_ROUTE_RESPONSE_DATA_SIZE = 42;
	private static final String CALLER_ID = "LAN_ROUTING";
	/**
	 * Offline check period of 60 s; together with the 300 s timeout below, a silent router is
	 * marked offline between 300 and 360 s after its last frame.
	 */
	private static final long PERIODIC_OFFLINE_CHECK = 60000;
	private static final long ROUTER_OFFLINE_TIMEOUT = 300000;
	/**
	 * Defines the time to collect frames that should be combined together
	 */
	private static final long COMBINATION_DELAY = 2000;
	/**
	 * Defines the time to automatically stop response based task and remove it from the transaction tasklist
	 */
	private static final long TASK_TIMEOUT = 2000;

	/**
	 * Fetches the shared maps first, because every handler registered afterwards reads them. It
	 * then registers the two event bus consumers, starts UDP reception, loads the optional network
	 * key, initializes routing and schedules the offline check.
	 */
	@Override
	public void start() throws Exception
	{
		super.start();

		accessPointMap = vertx.sharedData().getLocalMap( "devicemanagement.hmip.accesspoints" );
		routingMetaDatas = vertx.sharedData().getLocalMap( "devicemanagement.hmip.accesspoint.router.meta.data" );

		commAdapterMap = vertx.sharedData().getLocalMap( "localserver.hmip.trx.comm.adapter" );

		// Frames that the local adapter wants routed to LAN routers; the access point ID in the
		// DTO must name a known access point, otherwise the frame is only logged as an error.
		vertx.eventBus().consumer( "routing.in.hmip", message ->
		{
			IncomingFrameDTO incomingFrame = new IncomingFrameDTO();
			incomingFrame.init( message.body() );

			ShareableHMIPAccessPoint accessPoint = accessPointMap.get( incomingFrame.getAccessPointId() );

			if (accessPoint != null) {

				handleIncomingHmIPFrameFromLocalAdapter( incomingFrame.getFrameData(), accessPoint );

			} else {

				logger.error( "No Master AccessPoint found for SGTIN: " + incomingFrame.getAccessPointId() );
			}

		} );

		// Subscribe to routing control commands
		vertx.eventBus().consumer( "routing.control.hmip", message ->
		{
			// The control message body must be a JsonObject carrying "accesspoint.id" and
			// "access.point.command".
			JsonObject event = (JsonObject) message.body();
 
			String accessPointId = event.getString( "accesspoint.id" );
			String command = event.getString( "access.point.command" );

			logger.debug( "AP {}: Received routing control command {}", accessPointId, command );

			ShareableHMIPAccessPoint accessPoint = accessPointMap.get( accessPointId );

			if (accessPoint != null) {

				switch (command) {
				// Both commands build the same router configuration frame. It is sent on behalf of
				// the router's master, so the router must have a master that is present in the
				// access point map.
				case "access.point.command.firmware.update":
				case "access.point.command.router.configuration":

					if (accessPoint.hasMaster() && accessPointMap.get( accessPoint.getMasterId() ) != null) {

						try {

							ShareableHMIPAccessPoint masterAccessPoint = accessPointMap.get( accessPoint.getMasterId() );

							// The header source is the master's address, so the router sees the
							// frame as coming from its master and the master's routing key is used
							// below.
							RoutingHeader routingHeader = new RoutingHeader();
							routingHeader.setSource( ByteArrayUtils.getBytes( masterAccessPoint.getAddress() ) );
							routingHeader.setFrameContentType( RouterFrameContentType.ROUTER_CONFIGURATION );

							// Payload layout: byte 0 is the configuration type, byte 1 the
							// sequence number, then the router ID bytes. The 20-byte buffer leaves
							// room for at most 18 ID bytes, and getUsedData returns only the bytes
							// written.
							ByteBuffer bb = ByteBuffer.allocate( 20 );
							bb.put( (byte) 0x00 ); // Router configuration type
							bb.put( this.configurationSequenceNumber++ ); // Sequence number
							bb.put( ByteArrayUtils.getBytes( accessPointId ) );
							byte payload[] = ByteArrayUtils.getUsedData( bb );

							RoutingMetaData routingMetaData = routingMetaDatas.get( accessPointId );
							// Key lookup is by the master's ID, which matches the header source
							// set above.
							RoutingKey routingKey = routingKeys.get( masterAccessPoint.getID() );

							// Without meta data the router has not been heard from yet, so the
							// frame goes to the multicast group on the fallback port 43438 instead
							// of a known host.
							String host = routingMetaData != null ? routingMetaData.getHost() : UdpServer.MULTICAST_GROUP;
							int port = routingMetaData != null ? routingMetaData.getPort() : 43438;

							this.sendRoutingFrame( masterAccessPoint, payload, routingKey, host, port, routingHeader );

						} catch (InvalidParameterLengthException e) {

							logger.debug( "Could not parse routing frame", e );
						}

					} else {

						logger.error( "AP {}: Unknown AccessPoint or master {}", accessPointId, (accessPoint != null ? accessPoint.getMasterId() : "") );
					}

					break;

				// enable the routing of a access point
				case "access.point.command.enable.routing":

					// Re-initializing creates a new random key base and queues a GET_ROUTING_KEY
					// task. The ENABLE_ROUTING task added next is queued behind it, so routing is
					// enabled after the key request.
					SecureRandom random = new SecureRandom();
					this.initRoutingOfAccessPoint( random, accessPointId );

					// Add task to enable the routing
					RoutingTaskList routingTaskList = this.getRoutingTaskList( accessPointId );

					// addTransaction reports true when the task should be started now; otherwise
					// the task waits until the running transaction finishes and
					// performNextRoutingTask picks it up.
					if (routingTaskList.addTransaction( new EnableRoutingTask() )) {

						this.performNextRoutingTask( routingTaskList );
					}

					break;

				default:

					logger.error( "AP {}: Command {} not supported", accessPointId, command );
				}

			} else {

				logger.error( "AP {}: Unknown AccessPoint or master {}", accessPointId, (accessPoint != null ? accessPoint.getMasterId() : "") );
			}
		} );

		logger.debug( "LanRoutingWorker starting" );

		// Registers this worker as listener before receiving starts, so every incoming UDP frame
		// reaches onFrameReceived.
		udpServer = new UdpServer( vertx );
		udpServer.addUdpFrameReceivedListener( this );
		udpServer.startReceiveAll();

		// The key may come from the Network.Key property or the file named by Network.Key.File; an
		// empty default means no network key.
		String configuredNetworkKey = ServicePropertyHelper.get( "Network.Key", "Network.Key.File", "" );

		if (configuredNetworkKey != null && !configuredNetworkKey.isEmpty()) {

			networkKey = ByteArrayUtils.getBytes( configuredNetworkKey );
			// Rejects a configured key whose byte length is not 16, which ends start with an
			// exception.
			ByteArrayUtils.validateParameterLength( networkKey, 16, "Adapter network key" );
		}

		// Runs after the network key is loaded and the UDP server is listening.
		this.initializeRouting();

		// Periodic check of offline state
		vertx.setPeriodic( PERIODIC_OFFLINE_CHECK, event ->
		{
			this.checkAndUpdateOfflineState();
		} );
	}

	/**
	 * Initializes the routing of each access point
	 */
	private void initializeRouting()
	{

		// One SecureRandom instance serves every access point in this pass.
		SecureRandom random = new SecureRandom();

		// Only access points that have an adapter in the shared adapter map are initialized here.
		for (String accessPointId : this.commAdapterMap.keySet()) {

			this.initRoutingOfAccessPoint( random, accessPointId );
		}
	}

	/**
	 * Sets up key negotiation for one master access point. For a coprocessor version at or above
	 * the threshold it creates a random 3-byte key base, registers for adapter responses, stores a
	 * RoutingKey whose key bytes are still null and queues a GET_ROUTING_KEY task. Older versions
	 * are only logged.
	 */
	private void initRoutingOfAccessPoint(SecureRandom random, String accessPointId)
	{
		ShareableHMIPAccessPoint accessPoint = this.accessPointMap.get( accessPointId );
		RoutingTaskList routingTaskList = this.getRoutingTaskList( accessPointId );

		// Check version, at least 0x030500
		if (accessPoint.getVersionInformation().getCoprocessorApplicationVersion() >= 0x030500) {

			logger.debug( "AP {}: Initialize routing of access point", accessPointId );

			// The key base is 3 bytes, matching the KeyBase length that
			// decryptAndHandleRoutingProtocolFrame requires.
			byte[] dummyKeyBase = new byte[3];
			random.nextBytes( dummyKeyBase );

			// Register for the responses of the adapter
			HomeMaticIPTRXCommAdapter adapter = (HomeMaticIPTRXCommAdapter) this.commAdapterMap.get( accessPointId );
			// Without this registration responseReceived never sees the adapter's answers, and the
			// queued tasks would only end by timeout.
			adapter.addResponseListener( this );

			RoutingKey routingKey = new RoutingKey( dummyKeyBase );
			// Replaces any earlier key of this access point. Its routing key bytes stay null until
			// the GET_ROUTING_KEY response stores them into this same object.
			this.routingKeys.put( accessPointId, routingKey );
			GetRoutingKeyTask getRoutingKeyTask = new GetRoutingKeyTask( routingKey );

			if (routingTaskList.addTransaction( getRoutingKeyTask )) {

				this.performNextRoutingTask( routingTaskList );
			}

		} else {

			logger.info( "AP {}: Could not initialize routing of access point, version is {}", accessPointId,
					accessPoint.getVersionInformation().getCoprocessorApplicationVersionAsMajorMinorPatch() );
		}
	}

	/**
	 * Creates and stores an empty list on first use, so callers always get a non-null list bound
	 * to the ID.
	 */
	private RoutingTaskList getRoutingTaskList(String accessPointId)
	{
		RoutingTaskList routingTaskList = this.accesspointRoutingTaskList.get( accessPointId );

		if (routingTaskList == null) {

			routingTaskList = new RoutingTaskList( accessPointId );
			this.accesspointRoutingTaskList.put( accessPointId, routingTaskList );
		}

		return routingTaskList;
	}

	/**
	 * A null task means nothing is queued; the list then simply stays idle until the next
	 * addTransaction.
	 */
	private void performNextRoutingTask(RoutingTaskList routingTaskList)
	{
		IRoutingTask nextTask = routingTaskList.getNextTask();

		if (nextTask != null) {

			this.logTasklistState( routingTaskList, "NEXT", nextTask.getRoutingTaskType().name() );
			this.performRoutingTask( routingTaskList, nextTask );
		}
	}

	/**
	 * Debug-only trace of the current transaction. The data column depends on the task type:
	 * routing header, routing key, hex frame or multicast filter; other types print nothing.
	 */
	public void logTasklistState(RoutingTaskList routingTaskList, String state, String subState)
	{
		if (logger.isDebugEnabled()) {

			IRoutingTask task = routingTaskList.getCurrentTask();
			String taskdata = "";

			if (task != null) {

				switch (task.getRoutingTaskType()) {
				case DECRYPT_ROUTING_PROTOCOL_FRAME:

					taskdata = ((DecryptRoutingProtocolFrameTask) task).getRoutingHeader().toString();
					break;

				case GET_ROUTING_KEY:

					taskdata = ((GetRoutingKeyTask) task).getRoutingKey().toString();
					break;

				case SEND_ROUTED_FRAME:
				case SEND_ROUTE_MANAGEMENT_FRAME:

					taskdata = ByteArrayUtils.getHexString( ((SendRoutedFrameTask) task).getHmipFrame() );
					break;

				case ADD_MULTICAST_FILTER:

					taskdata = ((AddMulticastFilterTask) task).getMulticastFilter().toString();
					break;

				default:
					break;
				}
			}

			// Prints the current transaction ID against the ID counter plus one, both zero-padded
			// to eight digits.
			logger.debug( String.format( "------------------------------------ TASK %08d of %08d %s %s data: %s",
					routingTaskList.getCurrentTransactionID(), routingTaskList.getTransactionIdCounter() + 1, state, subState, taskdata ) );
		}
	}

	/**
	 * Arms a timeout timer for the task first and then starts the task by type. Adapter tasks end
	 * later in responseReceived or in the timer; the decrypt task completes at once and moves the
	 * list on.
	 */
	private void performRoutingTask(RoutingTaskList routingTaskList, IRoutingTask nextTask)
	{
		String accessPointId = routingTaskList.getAccessPointId();
		HomeMaticIPTRXCommAdapter adapter = (HomeMaticIPTRXCommAdapter) this.commAdapterMap.get( routingTaskList.getAccessPointId() );

		if (nextTask != null) {

			// Captured so the timer can tell whether its transaction is still the current one when
			// it fires.
			final int currentTransactionId = routingTaskList.getCurrentTransactionID();

			// Wait for the response
			this.timerIds.put( accessPointId, vertx.setTimer( TASK_TIMEOUT, event ->
			{
				// If the transaction already finished, the list has moved on and this stale timer
				// does nothing.
				if (routingTaskList.getCurrentTransactionID() == currentTransactionId) {

					// On a permitted retry the same task runs again, which arms a fresh timeout
					// and re-sends the adapter command.
					if (routingTaskList.isRetryAllowed( false )) {

						this.logTasklistState( routingTaskList, "TIMEOUT", "RETRY" );
						logger.debug( "AP{}: Routing task {} timeouted, retry", accessPointId, nextTask.toString() );
						this.performRoutingTask( routingTaskList, nextTask );

					} else {

						this.logTasklistState( routingTaskList, "TIMEOUT", "EXCEEDED" );
						logger.debug( "AP{}: Routing task {} timeouted, start next", accessPointId, nextTask.toString() );
						// Retries are used up, so the transaction is closed and the queue moves on
						// instead of stalling.
						routingTaskList.finishTransaction();

						performNextRoutingTask( routingTaskList );
					}
				}
			} ) );

			switch (nextTask.getRoutingTaskType()) {
			// This task needs no adapter call; it runs the decryption that was queued behind a
			// GET_ROUTING_KEY task once the key response has been handled.
			case DECRYPT_ROUTING_PROTOCOL_FRAME:

				DecryptRoutingProtocolFrameTask decryptRoutingProtocolFrameTask = (DecryptRoutingProtocolFrameTask) nextTask;
				// The key is looked up by the router's ID, where onFrameReceived stored it. If
				// negotiation left its bytes null, the frame is dropped without decryption.
				RoutingKey routingKey = this.routingKeys.get( decryptRoutingProtocolFrameTask.getAccessPoint().getID() );
				// Finishing before the work keeps the list consistent even when decryption throws,
				// and the next task then starts right after.
				routingTaskList.finishTransaction();

				// The routing key is negotiated
				if (routingKey.getRoutingKey() != null) {

					try {

						this.decryptAndHandleRoutingProtocolFrame( decryptRoutingProtocolFrameTask.getRoutingHeader(),
								decryptRoutingProtocolFrameTask.getRoutingPayload(),
								decryptRoutingProtocolFrameTask.getAccessPoint(),
								decryptRoutingProtocolFrameTask.getMasterAccessPoint(),
								routingKey );

					} catch (InvalidParameterLengthException e) {

						logger.debug( "Could not parse routing frame", e );

					} catch (InvalidEnumValueException e) {

						logger.debug( "Could not parse routing frame", e );
					}
				}

				this.performNextRoutingTask( routingTaskList );
				break;

			case GET_ROUTING_KEY:
				try {

					RoutingKey requestedRoutingKey = ((GetRoutingKeyTask) nextTask).getRoutingKey();
					// Sends the key base with the current transaction ID; the resulting key bytes
					// come back through responseReceived.
					adapter.getRoutingKey( requestedRoutingKey.getKeyBase(), accessPointId, routingTaskList.getCurrentTransactionID() );

				} catch (Exception e) {

					logger.error( "AP" + accessPointId + ": Could not get routing key", e );
				}

				break;

			// Both task types carry ready-built frame bytes in a SendRoutedFrameTask and are sent
			// the same way.
			case SEND_ROUTED_FRAME:
			case SEND_ROUTE_MANAGEMENT_FRAME:

				try {

					SendRoutedFrameTask sendRoutedFrameTask = (SendRoutedFrameTask) nextTask;
					adapter.sendRoutingProtocolFrame( sendRoutedFrameTask.getHmipFrame(), accessPointId, routingTaskList.getCurrentTransactionID() );

				} catch (Exception e) {

					logger.error( "AP" + accessPointId + ": Could not send routing frame", e );
				}

				break;

			case ADD_MULTICAST_FILTER:

				try {

					AddMulticastFilterTask addMulticastFilterTask = (AddMulticastFilterTask) nextTask;
					adapter.addMulticastFilter( addMulticastFilterTask.getMulticastFilter(), accessPointId, routingTaskList.getCurrentTransactionID() );

				} catch (Exception e) {

					logger.error( "AP" + accessPointId + ": Could not add multicast filter", e );
				}

				break;

			case ENABLE_ROUTING:

				try {

					// Always requests routing enabled (true).
					adapter.enableRouting( true, accessPointId, routingTaskList.getCurrentTransactionID() );

				} catch (Exception e) {

					logger.error( "AP" + accessPointId + ": Could not enable routing", e );
				}

				break;

			// Unknown task types are logged and skipped so the queue keeps moving.
			default:

				logger.debug( "AP{}: Could not do task type {}", accessPointId, nextTask.getRoutingTaskType() );
				this.performNextRoutingTask( routingTaskList );
			}
		}
	}

	/**
	 * Stops UDP reception; any frames in flight are no longer delivered to onFrameReceived.
	 */
	@Override
	public void stop() throws Exception
	{
		super.stop();

		udpServer.stopReceiveAll();

		logger.debug( "LanRoutingWorker stopped" );
	}

	/**
	 * Completes the current task of an access point from an adapter response. On success a
	 * GET_ROUTING_KEY result is stored into the task's RoutingKey; then the timeout timer is
	 * cancelled. A BUSY answer is retried after a delay while retries remain, and any other
	 * outcome finishes the transaction and starts the next task.
	 */
	@Override
	public void responseReceived(HMIPTRXCommAdapterResponse response)
	{
		// Only responses of the network routing subsystem belong to this worker.
		if (response.getSubsystemType() == NetworkRoutingSubsystem.TYPE) {

			RoutingTaskList routingTaskList = this.getRoutingTaskList( response.getAccessPointId() );

			// A response whose transaction ID differs from the current one, for example a late
			// answer after a timeout, is only logged.
			if (response.getTransactionId() == routingTaskList.getCurrentTransactionID()) {

				IRoutingTask routingTask = routingTaskList.getCurrentTask();

				logger.debug( "AP {}: response {} received for task {}", response.getAccessPointId(), response.getResponsetype(),
						(routingTask != null ? routingTask.toString() : "null") );

				if (response.isCommandSuccess()) {

					switch (routingTask.getRoutingTaskType()) {
					case GET_ROUTING_KEY:

						RoutingKey routingKey = ((GetRoutingKeyTask) routingTask).getRoutingKey();
						// Writes into the same RoutingKey object held in routingKeys, so later
						// lookups see the negotiated key without a map update.
						routingKey.setRoutingKey( (byte[]) response.getResponsedata() );
						break;

					case ADD_MULTICAST_FILTER:

						break;

					case ENABLE_ROUTING:

						break;

					default:
						break;
					}
				}

				// Uses -1 when no timer was stored for the access point.
				vertx.cancelTimer( this.timerIds.getOrDefault( response.getAccessPointId(), -1L ) );

				if (routingTask != null && !response.isCommandSuccess() && response.getResponsetype() == HMIPTRXResponseType.BUSY
						&& routingTaskList.isRetryAllowed( true )) {

					// The delay grows with the retry counter: a counter of 3 waits 200 * 3 = 600
					// ms before the task is run again.
					this.logTasklistState( routingTaskList, "RETRY", response.getResponsetype().name() );
					// Retry with a delay of 200 ms per retry
					this.timerIds.put( response.getAccessPointId(), vertx.setTimer( 200 * routingTaskList.getRetryCounter(), event -> this.performRoutingTask( routingTaskList, routingTask ) ) );

				} else if (routingTask != null && !response.isCommandSuccess() && response.getResponsetype() == HMIPTRXResponseType.BUSY) {

					// BUSY with no retries left ends the task like a timeout would.
					this.logTasklistState( routingTaskList, "RETRY", "EXCEEDED" );
					// Exceeded retries
					routingTaskList.finishTransaction();
					this.performNextRoutingTask( routingTaskList );

				} else {

					// Success and every non-BUSY failure both end the transaction here.
					this.logTasklistState( routingTaskList, "FINISH", response.getResponsetype().name() );
					routingTaskList.finishTransaction();
					this.performNextRoutingTask( routingTaskList );
				}

			} else {

				logger.debug( "AP {}: response {} received for unknown task", response.getAccessPointId(), response.toString() );
			}
		}
	}

	/**
	 * Inbound path for UDP frames from LAN routers. The router is found by the header source, its
	 * meta data and state are refreshed, and then the frame must carry router security and a
	 * sequence number above the last accepted one. It is decrypted at once when a key is
	 * available, or queued for decryption behind a key negotiation.
	 */
	@Override
	public void onFrameReceived(String sourceHost, int sourcePort, byte[] frameData)
	{
		try {

			RoutingHeader routingHeader = new RoutingHeader();
			// parseBytes returns the index where the routing payload starts; everything from there
			// on is kept as the still-encrypted payload.
			int payloadindex = routingHeader.parseBytes( frameData );

			// The source is rendered as a hex string so it can be compared with the access points'
			// addresses.
			String routerAddress = ByteArrayUtils.getHexString( routingHeader.getSource() );
			byte[] routingPayload = ByteArrayUtils.readToEnd( frameData, payloadindex );

			ShareableHMIPAccessPoint accessPoint = this.getRouterAccessPointByAddress( routerAddress );

			if (accessPoint == null) {

				if (logger.isDebugEnabled()) {

					logger.debug( "SYSTEM: No access point known with address {} for ip {}:{}  for frame {}",
							routerAddress, sourceHost, sourcePort, routingHeader.toString() );
				}

			} else if (accessPoint.hasMaster()) {

				if (logger.isDebugEnabled()) {

					logger.debug( "AP {}: Router {} ip {}:{} received frame {}", accessPoint.getMasterId(), accessPoint.getID(), sourceHost, sourcePort,
							routingHeader.toString() );
				}

				ShareableHMIPAccessPoint masterAccessPoint = this.accessPointMap.get( accessPoint.getMasterId() );

				// Runs before any security check, so every parsable frame from a known router
				// refreshes its last-seen time and online state.
				this.updateConnectionStateAndRouterMetaData( sourceHost, sourcePort, accessPoint, masterAccessPoint );

				// A frame without router security has no integrity code to check: discard it
				if (routingHeader.getRouterSecurityControl() == RouterSecurityControl.MAC_SECURITY_DISABLED) {

					logger.warn( "AP {}: Router {} - discard frame without router security", accessPoint.getMasterId(),
							accessPoint.getID() );

				} else {

					// Never null here, because updateConnectionStateAndRouterMetaData just created
					// it if it was missing.
					RoutingMetaData routingMetaData = this.routingMetaDatas.get( accessPoint.getID() );
					long receivedRoutingSequencenumber = ByteArrayUtils.readLong( routingHeader.getRouterSecurityNumber(), 0,
							routingHeader.getRouterSecurityNumber().length );

					// An unknown sequence number (-1) is requested with a backbone control frame
					// instead of accepting this frame. Backbone control frames pass on, so the
					// router's answer can be processed and set the number.
					if (routingMetaData.getSequenceNumber() == -1 && routingHeader.getFrameContentType() != RouterFrameContentType.HM_IP_BACKBONE_CONTROL) {

						if (logger.isDebugEnabled()) {

							logger.debug( "AP {}: Router {} unknwown sequence number, send backbone control", accessPoint.getMasterId(), accessPoint.getID() );
						}

						// Request the sequence number
						byte[] requestResponsePayload = new byte[10];
						requestResponsePayload[0] = 0x00; // REQ 1
						requestResponsePayload[1] = 0x03; // REQ 2

						// Copies the received security number into bytes 2 to 9 of the 10-byte
						// payload. The flag byte 0x03 sets both bits that
						// handleIncomingBackBoneControlFrame reads: 0x02 for validation request
						// and 0x01 for validation response.
						for (int i = 0; i < routingHeader.getRouterSecurityNumber().length; i++) {

							requestResponsePayload[i + 2] = routingHeader.getRouterSecurityNumber()[i];
						}

						this.sendBackBoneControlFrame( routingMetaData, masterAccessPoint, routingHeader, requestResponsePayload );

					} else if (routingMetaData.getSequenceNumber() >= receivedRoutingSequencenumber) {

						logger.warn( "AP {}: Router {} - discard frame, sequnce number too low {} last was {}",
								accessPoint.getMasterId(),
								accessPoint.getID(), receivedRoutingSequencenumber, routingMetaData.getSequenceNumber() );

					} else {

						// Router keys are stored by the router's ID and must match the key base
						// the router used in this frame.
						RoutingKey routingKey = this.routingKeys.get( accessPoint.getID() );

						// Check if the routing key should be updated
						if (routingKey == null
								|| !Arrays.equals( routingKey.getKeyBase(), routingHeader.getKeyBase() )
								|| routingKey.getRoutingKey() == null) {

							// Result of access point or network key
							if (this.networkKey != null) {

								// In this case we do not need to wait for negotiation with the access points
								routingKey = RoutingKey.generateRoutingKey( this.networkKey, routingHeader.getKeyBase() );
								// A locally derived key is complete at once, so the frame is
								// decrypted further down in this same call.
								this.routingKeys.put( accessPoint.getID(), routingKey );

							} else {

								// The new key has this frame's key base but no key bytes yet; the
								// master's adapter must supply them through a GET_ROUTING_KEY
								// task.
								routingKey = new RoutingKey( routingHeader.getKeyBase() );
								RoutingTaskList routingTaskList = this.getRoutingTaskList( masterAccessPoint.getID() );

								// Negotiate the routing key with the master access point and decrypt the frame afterwards
								this.routingKeys.put( accessPoint.getID(), routingKey );

								GetRoutingKeyTask getRoutingKeyTask = new GetRoutingKeyTask( routingKey );

								if (routingTaskList.addTransaction( getRoutingKeyTask )) {

									this.performNextRoutingTask( routingTaskList );
								}

								// Queued after the key task regardless of whether that task
								// started now, so decryption runs once the key response has been
								// handled. Because routingKey is still empty, the direct
								// decryption below is skipped.
								routingTaskList.addTransaction(
										new DecryptRoutingProtocolFrameTask( routingHeader, routingPayload, accessPoint, masterAccessPoint ) );
							}
						}

						// The routing key is negotiated
						if (routingKey.getRoutingKey() != null) {

							// Runs only with key bytes present: either the stored key matched or
							// it was just derived from the network key.
							this.decryptAndHandleRoutingProtocolFrame( routingHeader, routingPayload, accessPoint, masterAccessPoint, routingKey );
						}
					}
				}
			}

		} catch (InvalidParameterLengthException e) {

			// A frame that fails to parse is only logged; no state has changed apart from the
			// router's meta data and online state.
			logger.debug( "SYSTEM: Could not parse routing frame " + ByteArrayUtils.getHexString( frameData ), e );

		} catch (InvalidEnumValueException e) {

			logger.debug( "SYSTEM: Could not parse routing frame " + ByteArrayUtils.getHexString( frameData ), e );
		}
	}

	/**
	 * Tries to decrypt the given routing payload. It also handles the verification of the integrity code.
	 * 
	 * @param routingHeader
	 * @param routingPayload
	 * @param accessPoint
	 * @param masterAccessPoint
	 * @param routingKey
	 * @throws InvalidParameterLengthException
	 * @throws InvalidEnumValueException
	 */
	private void decryptAndHandleRoutingProtocolFrame(RoutingHeader routingHeader, byte[] routingPayload, ShareableHMIPAccessPoint accessPoint,
			ShareableHMIPAccessPoint masterAccessPoint,
			RoutingKey routingKey) throws InvalidParameterLengthException, InvalidEnumValueException
	{

		// These lengths make up the 13-byte nonce: two key base bytes, three source bytes and
		// eight security number bytes.
		ByteArrayUtils.validateParameterLength( routingHeader.getKeyBase(), 3, "KeyBase" );
		ByteArrayUtils.validateParameterLength( routingHeader.getSource(), 3, "SourceAddress" );
		ByteArrayUtils.validateParameterLength( routingHeader.getRouterSecurityNumber(), 8, "RouterSecurityNumber" );

		byte[] nonce = this.generateRoutingProtocolNonce( routingHeader );

		// Decryption comes first because the MIC is computed over the plaintext, mirroring
		// sendRoutingFrame, which computes the MIC before encrypting.
		byte[] unencryptedData = CbcMacAes.encryptOrDecrypt( routingKey.getRoutingKey(), routingPayload, nonce );
		byte[] calculatedMIC = CbcMacAes.calculateMIC( routingKey.getRoutingKey(), unencryptedData, nonce, 8 );

		// On a MIC mismatch the frame is dropped and the stored sequence number stays unchanged.
		if (!Arrays.equals( routingHeader.getMacIntegrityCode(), calculatedMIC )) {

			if (logger.isDebugEnabled()) {

				logger.debug( "AP {}: Router {} - {} Mismatch between receivedMIC {} and calculated MIC {}",
						accessPoint.getMasterId(), accessPoint.getID(), routingHeader.toString(),
						ByteArrayUtils.getHexString( routingHeader.getMacIntegrityCode() ),
						ByteArrayUtils.getHexString( calculatedMIC ) );
			}

		} else {

			RoutingMetaData routingMetaData = this.routingMetaDatas.get( accessPoint.getID() );
			long receivedRoutingSequencenumber = ByteArrayUtils.readLong( routingHeader.getRouterSecurityNumber(), 0,
					routingHeader.getRouterSecurityNumber().length );
			// Only numbers from frames that passed the MIC check become the new lower bound for
			// the check in onFrameReceived.
			routingMetaData.setSequenceNumber( receivedRoutingSequencenumber );

			this.handleDecryptedRoutingProtocolFrame( routingHeader, accessPoint, masterAccessPoint, unencryptedData );
		}
	}

	/**
	 * Generates the nonce for the given routing protocol header
	 * 
	 * @param routingHeader
	 * @return
	 */
	private byte[] generateRoutingProtocolNonce(RoutingHeader routingHeader)
	{
		// Layout: bytes 0-1 are key base bytes 1 and 2 (byte 0 is not used), bytes 2-4 the source
		// address, bytes 5-12 the 8-byte router security number. The header fields must be set
		// before calling, as the send paths do.
		byte nonce[] = new byte[13];
		nonce[0] = routingHeader.getKeyBase()[1];
		nonce[1] = routingHeader.getKeyBase()[2];
		nonce[2] = routingHeader.getSource()[0];
		nonce[3] = routingHeader.getSource()[1];
		nonce[4] = routingHeader.getSource()[2];

		for (int i = 0; i < 8; i++) {

			nonce[i + 5] = routingHeader.getRouterSecurityNumber()[i];
		}

		return nonce;
	}

	/**
	 * Handles a decrypted incoming routing frame
	 * 
	 * @param routingHeader
	 * @param accessPoint
	 * @param masterAccessPoint
	 * @param unencryptedData
	 * @throws InvalidEnumValueException
	 * @throws InvalidParameterLengthException
	 */
	private void handleDecryptedRoutingProtocolFrame(RoutingHeader routingHeader,
			ShareableHMIPAccessPoint accessPoint, ShareableHMIPAccessPoint masterAccessPoint, byte[] unencryptedData)
			throws InvalidEnumValueException, InvalidParameterLengthException
	{
		// Dispatches a decrypted frame by content type: backbone control frames are answered here,
		// router configuration frames are ignored, and all other types are rebuilt as MAC frames
		// for the master's adapter.
		RoutingMetaData routingMetaData = this.routingMetaDatas.get( accessPoint.getID() );

		// A IP address is included in incoming frames from router
		int index = routingHeader.parseIPAddressControlBytes( unencryptedData );

		// IP address fields sit in the decrypted part; the remaining bytes are the actual payload.
		byte[] payload = ByteArrayUtils.readToEnd( unencryptedData, index );

		// Router configuration frames arriving from a router are not handled further.
		if (routingHeader.getFrameContentType() != RouterFrameContentType.ROUTER_CONFIGURATION) {

			if (routingHeader.getFrameContentType() == RouterFrameContentType.HM_IP_BACKBONE_CONTROL) {

				this.handleIncomingBackBoneControlFrame( routingMetaData, masterAccessPoint, routingHeader, payload );

			} else {

				this.handleIncomingHmIPFrameFromRouter( routingMetaData, masterAccessPoint, routingHeader, payload );
			}
		}
	}

	/**
	 * Updates the routing meta data and the LAN router state of the given router access point
	 * 
	 * @param sourceHost
	 * @param sourcePort
	 * @param accessPoint
	 * @param masterAccessPoint
	 */
	private void updateConnectionStateAndRouterMetaData(String sourceHost, int sourcePort, ShareableHMIPAccessPoint accessPoint,
			ShareableHMIPAccessPoint masterAccessPoint)
	{
		// Creates the meta data on a router's first frame, taking the master's address bytes and
		// the sender's host and port.
		RoutingMetaData routingMetaData = this.routingMetaDatas.get( accessPoint.getID() );

		if (routingMetaData == null) {

			routingMetaData = new RoutingMetaData( accessPoint.getID(), masterAccessPoint.getID(), ByteArrayUtils.getBytes( masterAccessPoint.getAddress() ),
					sourceHost, sourcePort );
			this.routingMetaDatas.put( accessPoint.getID(), routingMetaData );
		}

		boolean notifyConnected = false;

		// Update host of routing meta data
		if (!sourceHost.equals( routingMetaData.getHost() )) {

			// Only the host is compared and updated; a port change alone leaves the stored port as
			// it was. A new host counts as a reconnect and triggers the connected notification.
			routingMetaData.setHost( sourceHost );
			notifyConnected = true;
		}

		// This time stamp is what checkAndUpdateOfflineState compares with ROUTER_OFFLINE_TIMEOUT.
		routingMetaData.setLastSeen( System.currentTimeMillis() );

		// Offline states turn into their active counterparts and keep any pending update request;
		// active states stay unchanged without notification.
		switch (accessPoint.getLanRouterState()) {
		case ROUTER_ACTIVE:
		case ROUTER_ACTIVE_UPDATE_REQUESTED:
			break;

		case ROUTER_OFFLINE:

			accessPoint.setLanRouterState( LanRouterState.ROUTER_ACTIVE );
			notifyConnected = true;
			break;

		case ROUTER_OFFLINE_UPDATE_REQUESTED:

			accessPoint.setLanRouterState( LanRouterState.ROUTER_ACTIVE_UPDATE_REQUESTED );
			notifyConnected = true;
			break;

		default:
			notifyConnected = false;
			break;
		}

		if (notifyConnected) {

			this.notifyConnected( accessPoint );
		}
	}

	/**
	 * Returns the access point of the router that uses the given routing address
	 * 
	 * @param routerAddress
	 * @return the router access point or null if no access point found with the given address
	 */
	private ShareableHMIPAccessPoint getRouterAccessPointByAddress(String routerAddress)
	{
		// Linear scan over every access point; the first one whose address equals the hex string
		// exactly wins, and null is returned when none matches.
		ShareableHMIPAccessPoint accessPoint = null;

		for (ShareableHMIPAccessPoint tempAccessPoint : this.accessPointMap.values()) {

			if (routerAddress.equals( tempAccessPoint.getAddress() )) {

				accessPoint = tempAccessPoint;
				break;
			}
		}

		return accessPoint;
	}

	/**
	 * Notifies the router to be connected
	 * 
	 * @param accessPoint
	 */
	private void notifyConnected(ShareableHMIPAccessPoint accessPoint)
	{
		AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
				accessPoint.getID(), LanRoutingWorker.CALLER_ID, -1, BackendNotificationType.ACCESS_POINT_CONNECTED );

		// Published, so every subscriber of the notification address receives it.
		vertx.eventBus().publish( "backend.notification.hmip", notification.toJson() );
	}

	/**
	 * Checks the last seen time stamp of all routers and update the state if needed
	 */
	private void checkAndUpdateOfflineState()
	{
		// One time stamp serves the whole pass, so all routers are judged against the same moment.
		long currentTime = System.currentTimeMillis();

		for (String accessPointId : this.accessPointMap.keySet()) {

			ShareableHMIPAccessPoint accessPoint = this.accessPointMap.get( accessPointId );
			RoutingMetaData routingMetaData = this.routingMetaDatas.get( accessPoint.getID() );

			// Meta data is missing or outdated
			if (accessPoint.hasMaster() && (routingMetaData == null || routingMetaData.getLastSeen() + ROUTER_OFFLINE_TIMEOUT < currentTime)) {

				boolean notifyDisconnected = false;

				// Mirrors updateConnectionStateAndRouterMetaData: active states become their
				// offline counterparts with the update request kept, and routers already offline
				// are not notified again.
				switch (accessPoint.getLanRouterState()) {

				case ROUTER_ACTIVE:

					accessPoint.setLanRouterState( LanRouterState.ROUTER_OFFLINE );
					notifyDisconnected = true;
					break;

				case ROUTER_ACTIVE_UPDATE_REQUESTED:

					accessPoint.setLanRouterState( LanRouterState.ROUTER_OFFLINE_UPDATE_REQUESTED );
					notifyDisconnected = true;
					break;

				case ROUTER_OFFLINE:
				case ROUTER_OFFLINE_UPDATE_REQUESTED:
					break;

				default:

					notifyDisconnected = false;
					break;
				}

				if (notifyDisconnected) {

					this.notifyDisconnected( accessPoint );
				}
			}
		}
	}

	/**
	 * Notifies the router to be disconnected
	 * 
	 * @param accessPoint
	 */
	private void notifyDisconnected(ShareableHMIPAccessPoint accessPoint)
	{

		AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
				accessPoint.getID(), LanRoutingWorker.CALLER_ID, -1, BackendNotificationType.ACCESS_POINT_DISCONNECTED );

		vertx.eventBus().publish( "backend.notification.hmip", notification.toJson() );
	}

	/**
	 * Handles an incoming backbone control frame of a router
	 * 
	 * @param routingMetaData
	 * @param masterAccessPoint
	 * @param routingHeader
	 * @param payload
	 * @throws InvalidParameterLengthException
	 */
	private void handleIncomingBackBoneControlFrame(RoutingMetaData routingMetaData, ShareableHMIPAccessPoint masterAccessPoint,
			RoutingHeader routingHeader,
			byte[] payload) throws InvalidParameterLengthException
	{

		// Byte 0 is the backbone control type, and only type 0x00 is handled. For it, byte 1 holds
		// flags: 0x02 marks a validation request and 0x01 a validation response. The rest is the
		// response data.
		int index = 0;
		byte backBoneControlFrameType = payload[index];
		index++;

		if (backBoneControlFrameType == 0x00) {

			boolean validationRequest = (payload[index] & 0x02) != 0;
			boolean validationResponse = (payload[index] & 0x01) != 0;
			index++;

			byte[] response = ByteArrayUtils.readToEnd( payload, index );

			// Response data must be exactly 8 bytes to be read as a sequence number; other lengths
			// skip the check below.
			if (validationResponse && response.length == 8) {

				long sequenceNumberValidationResponse = ByteArrayUtils.readLong( response, 0, response.length );
				logger.debug( "AP {}: Router {} - Received sequence number validation response {}",
						masterAccessPoint.getID(),
						routingMetaData.getAccessPointId(), sequenceNumberValidationResponse );

				// Check validation response
				if (sequenceNumberValidationResponse > masterAccessPoint.getNextRoutingSecurityCounter()) {

					// A returned number above the master's counter ends handling here, so a
					// validation request in the same frame is not answered either.
					logger.warn( "AP {}: Router {} - Received sequence number validation response {} does not match",
							masterAccessPoint.getID(),
							routingMetaData.getAccessPointId(), sequenceNumberValidationResponse );

					return;
				}
			}

			// We need to refresh the sequence number
			if (validationRequest) {

				// Send back the frame to update sequence number on router to match
				byte[] responsePayload = new byte[10];
				responsePayload[0] = 0x00; // REQ 1
				responsePayload[1] = 0x01; // REQ 2

				// The answer carries flag 0x01 (validation response only) and echoes the router's
				// 8-byte security number in bytes 2 to 9.
				for (int i = 0; i < routingHeader.getRouterSecurityNumber().length; i++) {

					responsePayload[i + 2] = routingHeader.getRouterSecurityNumber()[i];
				}

				this.sendBackBoneControlFrame( routingMetaData, masterAccessPoint, routingHeader, responsePayload );
			}

		} else {

			logger.warn( "AP {}: Router {} - Unhandled backbone control type {}", masterAccessPoint.getID(), routingMetaData.getAccessPointId(),
					backBoneControlFrameType );
		}
	}

	/**
	 * Send a backbone control frame
	 * 
	 * @param routingMetaData
	 * @param masterAccessPoint
	 * @param routingHeader
	 * @param payload
	 * @throws InvalidParameterLengthException
	 */
	private void sendBackBoneControlFrame(RoutingMetaData routingMetaData, ShareableHMIPAccessPoint masterAccessPoint, RoutingHeader routingHeader,
			byte[] payload) throws InvalidParameterLengthException
	{
		// Backbone control frames are secured with the master's key, because the router talks to
		// its master.
		RoutingKey routingKey = this.routingKeys.get( masterAccessPoint.getID() );

		RoutingHeader responseRoutingHeader = new RoutingHeader();
		responseRoutingHeader.setFrameContentType( RouterFrameContentType.HM_IP_BACKBONE_CONTROL );
		// The HomeMatic IP version is taken over from the frame being answered.
		responseRoutingHeader.setHomeMaticIPVersion( routingHeader.getHomeMaticIPVersion() );

		// Every sent frame uses the master's counter. Each value divisible by 256 asks persistence
		// to save the access point: 512 triggers a save, 513 does not.
		long routerSecurityNumber = masterAccessPoint.getNextRoutingSecurityCounter();

		if (routerSecurityNumber % 256 == 0) {

			PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO( PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT,
					masterAccessPoint.getID() );

			vertx.eventBus().send( "persistence.hmip", saveCommandDTO.toJson() );
		}

		// Source is the master's address from the router's meta data, which is also part of the
		// nonce.
		responseRoutingHeader.setSource( routingMetaData.getMasterAddress() );

		responseRoutingHeader.setKeyBaseState( (byte) 1 );
		responseRoutingHeader.setKeyBase( routingKey.getKeyBase() );
		responseRoutingHeader.setRouterSecurityNumber( ByteArrayUtils.getBytes( routerSecurityNumber, 8 ) );
		// Payload is encrypted
		responseRoutingHeader.setRouterSecurityControl( RouterSecurityControl.ROUTER_SECURITY_ENABLED );

		// The nonce is built after key base, source and security number are set, because it reads
		// exactly those fields.
		byte[] nonce = this.generateRoutingProtocolNonce( responseRoutingHeader );
		// The MIC is taken over the plaintext before encryption, matching the receive side.
		byte[] calculatedMIC = CbcMacAes.calculateMIC( routingKey.getRoutingKey(), payload, nonce, 8 );
		responseRoutingHeader.setMacIntegrityCode( calculatedMIC );
		byte[] encryptedData = CbcMacAes.encryptOrDecrypt( routingKey.getRoutingKey(), payload, nonce );

		logger.debug( "AP {}: Router {} Send backbone control to {}:{} frame payload {}", masterAccessPoint.getID(), routingMetaData.getAccessPointId(),
				routingMetaData.getHost(), routingMetaData.getPort(), ByteArrayUtils.getHexString( payload ) );

		// The raw header is written first and the ciphertext is appended after it.
		ByteBuffer routingFrameBuffer = responseRoutingHeader.getRawHeaderData();
		routingFrameBuffer.put( encryptedData );

		// Sent unicast to the router's last known host and port.
		this.udpServer.send( ByteArrayUtils.getUsedData( routingFrameBuffer ), routingMetaData.getPort(), routingMetaData.getHost() );
	}

	/**
	 * Handles incoming routing frame that should be routed to the internal radio module using a communication adapter
	 * 
	 * @param routingMetaData
	 * @param masterAccessPoint
	 * @param routingHeader
	 * @param payload
	 * @throws InvalidEnumValueException
	 * @throws InvalidParameterLengthException
	 */
	private void handleIncomingHmIPFrameFromRouter(RoutingMetaData routingMetaData, ShareableHMIPAccessPoint masterAccessPoint, RoutingHeader routingHeader,
			byte[] payload)
			throws InvalidEnumValueException, InvalidParameterLengthException
	{

		// Rebuilds a MAC frame from the router to the master. The content type is mapped by
		// numeric value, and a value without a FrameContentType match throws
		// InvalidEnumValueException.
		MacHeader header = new MacHeader( routingHeader.getSource(), routingMetaData.getMasterAddress(),
				FrameContentType.getByValue( routingHeader.getFrameContentType().getValue() ) );
		// The rebuilt frame carries no MAC security of its own.
		header.setMacSecurityControl( MacSecurityControl.MAC_SECURITY_DISABLED );

		header.setIpAddressExtensionControl( routingHeader.getIpAddressExtensionControl() );
		header.setLocalHopLimit( routingHeader.getLocalHopLimit() );
		header.setMacQoSLow( routingHeader.isMacQoSLow() );
		header.setHomeMaticIPVersion( routingHeader.getHomeMaticIPVersion() );
		header.setIPDestination( routingHeader.getIpDestination() );
		header.setIPSource( routingHeader.getIpSource() );

		// The IP destination is preferred when present, otherwise the MAC destination is used; the
		// string is only passed on to sendFrameToLocalAdapter.
		String destinationString = routingHeader.getIpDestination() != null ? ByteArrayUtils.getHexString( header.getIpDestination() )
				: ByteArrayUtils.getHexString( header.getDestination() );

		// Frames other than route management are forwarded whole as one SEND_ROUTED_FRAME task.
		if (header.getFrameContentType() != FrameContentType.HM_IP_ROUTE_MANAGEMENT) {

			ByteBuffer buffer = header.getRawHeaderData();
			buffer.put( payload );
			byte[] hmipFrame = ByteArrayUtils.getUsedData( buffer );
			this.sendFrameToLocalAdapter( routingMetaData, masterAccessPoint, routingHeader, header, destinationString, hmipFrame,
					RoutingTaskType.SEND_ROUTED_FRAME );

		} else {

			RouteManagementHeader routeManagementHeader = new RouteManagementHeader( header );
			// Returns the index where the route management data starts, after the additional
			// header bytes.
			int index = routeManagementHeader.parseAdditionalHeaderBytes( payload, 0 );
			// Requests are forwarded unchanged, responses are split into frames of limited size
			if (routeManagementHeader.getFrameType() == RouteManagementCommandType.ROUTE_REQUEST
					|| routeManagementHeader.getFrameType() == RouteManagementCommandType.ROUTING_TABLE_REQUEST) {

				ByteBuffer buffer = header.getRawHeaderData();
				buffer.put( payload );
				byte[] hmipFrame = ByteArrayUtils.getUsedData( buffer );
				this.sendFrameToLocalAdapter( routingMetaData, masterAccessPoint, routingHeader, header, destinationString, hmipFrame,
						RoutingTaskType.SEND_ROUTE_MANAGEMENT_FRAME );

			} else if (routeManagementHeader.getFrameType() == RouteManagementCommandType.ROUTE_RESPONSE) {

				// Only the response records after the route management header are parsed into the
				// incoming frame.
				payload = ByteArrayUtils.readToEnd( payload, index );
				RouteResponseFrame incomingRouteResponseFrame = new RouteResponseFrame( routeManagementHeader );

				incomingRouteResponseFrame.setPayload( payload );

				// Split into separate frames of route response data
				RouteResponseFrame routeResponseFrame = new RouteResponseFrame( routeManagementHeader );
				// Packs responses greedily while the summed payload length stays within 42. With
				// lengths 20, 20 and 10, the third gives 40 + 10 = 50 > 42, so the first two are
				// sent and the third starts a new frame that is sent after the loop.
				int sizeCounter = 0;

				for (int i = 0; i < incomingRouteResponseFrame.getRouteResponses().size(); i++) {

					RouteResponse routeResponse = incomingRouteResponseFrame.getRouteResponses().get( i );

					if (sizeCounter + routeResponse.getPayloadLength() > MAXIMUM_ROUTE_RESPONSE_DATA_SIZE) {

						byte[] hmipFrame = ByteArrayUtils.getUsedData( routeResponseFrame.getRawFrameData() );

						this.sendFrameToLocalAdapter( routingMetaData, masterAccessPoint, routingHeader, header, destinationString, hmipFrame,
								RoutingTaskType.SEND_ROUTE_MANAGEMENT_FRAME );
						sizeCounter = 0;
						// The frame is serialized before its list is cleared and reused for the
						// next batch.
						routeResponseFrame.getRouteResponses().clear();
					}

					sizeCounter += routeResponse.getPayloadLength();
					routeResponseFrame.getRouteResponses().add( routeResponse );
				}

				// Sends the last, partly filled batch.
				if (routeResponseFrame.getRouteResponses().size() > 0) {

					byte[] hmipFrame = ByteArrayUtils.getUsedData( routeResponseFrame.getRawFrameData() );

					this.sendFrameToLocalAdapter( routingMetaData, masterAccessPoint, routingHeader, header, destinationString, hmipFrame,
							RoutingTaskType.SEND_ROUTE_MANAGEMENT_FRAME );
				}

			} else if (routeManagementHeader.getFrameType() == RouteManagementCommandType.ROUTING_TABLE_RESPONSE) {

				payload = ByteArrayUtils.readToEnd( payload, index );
				RoutingTableResponseFrame incomingRoutingTableResponseFrame = new RoutingTableResponseFrame( routeManagementHeader );

				incomingRoutingTableResponseFrame.setPayload( payload );

				// Split into separate frames of route response data
				RoutingTableResponseFrame routingTableResponseFrame = new RoutingTableResponseFrame( routeManagementHeader );
				// Split frames are numbered from 0 and only the final one is marked as last; three
				// frames get counters 0, 1 and 2, with only frame 2 flagged.
				routingTableResponseFrame.setFrameCounter( 0 );
				int sizeCounter = 0;

				for (int i = 0; i < incomingRoutingTableResponseFrame.getRouteResponses().size(); i++) {

					RoutingTableResponse routeResponse = incomingRoutingTableResponseFrame.getRouteResponses().get( i );

					if (sizeCounter + routeResponse.getPayloadLength() > MAXIMUM_ROUTE_RESPONSE_DATA_SIZE) {

						byte[] hmipFrame = ByteArrayUtils.getUsedData( routingTableResponseFrame.getRawFrameData() );

						this.sendFrameToLocalAdapter( routingMetaData, masterAccessPoint, routingHeader, header, destinationString, hmipFrame,
								RoutingTaskType.SEND_ROUTE_MANAGEMENT_FRAME );

						routingTableResponseFrame.setFrameCounter( routingTableResponseFrame.getFrameCounter() + 1 );
						sizeCounter = 0;
						routingTableResponseFrame.getRouteResponses().clear();
					}

					sizeCounter += routeResponse.getPayloadLength();
					routingTableResponseFrame.getRouteResponses().add( routeResponse );
				}

				if (routingTableResponseFrame.getRouteResponses().size() > 0) {

					routingTableResponseFrame.setLastFrame( true );

					byte[] hmipFrame = ByteArrayUtils.getUsedData( routingTableResponseFrame.getRawFrameData() );

					this.sendFrameToLocalAdapter( routingMetaData, masterAccessPoint, routingHeader, header, destinationString, hmipFrame,
							RoutingTaskType.SEND_ROUTE_MANAGEMENT_FRAME );
				}

			}
		}
	}

	/**
	 * Adds a send frame task to the list of transactions and perform the next task, if any
	 * 
	 * @param routingMetaData
	 * @param masterAccessPoint
	 * @param routingHeader
	 * @param header
	 * @param destinationString
	 * @param hmipFrame
	 * @param routingTaskType
	 * @throws InvalidEnumValueException
	 */
	private void sendFrameToLocalAdapter(RoutingMetaData routingMetaData, ShareableHMIPAccessPoint masterAccessPoint, RoutingHeader routingHeader,
			MacHeader header,
			String destinationString, byte[] hmipFrame, RoutingTaskType routingTaskType) throws InvalidEnumValueException
	{
		// The frame is parsed only for the debug log; a parse failure is logged as a warning and
		// does not stop sending.
		if (logger.isDebugEnabled()) {

			try {

				IHomeMaticIPFrame frame = HomeMaticIPFrameFactory.parseFrameData( hmipFrame );
				logger.debug( "AP {}: Router {} - {} - Frame {} Raw {}", routingMetaData.getMasterAccessPointId(), routingMetaData.getAccessPointId(),
						routingHeader.toString(), frame.toString(), ByteArrayUtils.getHexString( hmipFrame ) );

			} catch (InvalidParameterLengthException e) {

				logger.warn( "AP {}: Router {} - {} - Could not parse frame {}, {}", routingMetaData.getMasterAccessPointId(), routingMetaData.getAccessPointId(),
						routingHeader.toString(), ByteArrayUtils.getHexString( hmipFrame ), e.getMessage() );
			}
		}

		boolean optimizeIncomingFrameHandling = false;

		if (optimizeIncomingFrameHandling && destinationString.equals( masterAccessPoint.getAddress() ) &&
				(header.getFrameContentType() == FrameContentType.HM_IP_NETWORK_MANAGEMENT
						|| header.getFrameContentType() == FrameContentType.HM_IP_APPLICATION)) {

			// Send directly to backend
			IncomingFrameDTO frameDTO = new IncomingFrameDTO( masterAccessPoint.getID(), hmipFrame, routingMetaData.getLastSeen(), -1 );
			vertx.eventBus().send( "rf.in.hmip", frameDTO.toJson() );
		} else {

			// The frame is queued on the master's task list, so it reaches the adapter only after
			// earlier transactions of that master have finished.
			RoutingTaskList routingTaskList = this.getRoutingTaskList( masterAccessPoint.getID() );
			SendRoutedFrameTask sendRoutedFrameTask = new SendRoutedFrameTask( routingTaskType, hmipFrame );

			if (routingTaskList.addTransaction( sendRoutedFrameTask )) {

				performNextRoutingTask( routingTaskList );
			}
		}
	}

	/**
	 * Handles a frame of the local adapter that should be routed to the LAN routers
	 * 
	 * @param frameData
	 * @param accessPoint
	 */
	protected void handleIncomingHmIPFrameFromLocalAdapter(byte[] frameData, ShareableHMIPAccessPoint accessPoint)
	{

		// Entry point from the local adapter. It parses the MAC header, holds back route and
		// routing table responses for merging, and routes any other frame at once.
		try {

			// The local adapter is always a master.
			MacHeader header = new MacHeader();
			// parseBytes returns the payload start; header and payload are handled separately from
			// here on.
			int index = header.parseBytes( frameData );
			byte[] payload = ByteArrayUtils.readToEnd( frameData, index );
			String destinationString = ByteArrayUtils.getHexString( header.getDestination() );

			if (logger.isDebugEnabled()) {

				IHomeMaticIPFrame frame = HomeMaticIPFrameFactory.parseFrameData( frameData );
				logger.debug( "AP {}: Router {} Route Incoming Frame {}", accessPoint.getID(), destinationString, frame.toString() );
			}

			// Check if we are able to combine different single responses to one route reponse frame
			boolean delayedSendingWithCombine = combineFramesForSendingIfNeeded( header, payload, destinationString, accessPoint );

			// A combined frame is not sent now; sendCombinedFrame routes it later, either from the
			// 30-response threshold or from the delay timer.
			if (delayedSendingWithCombine) {

				logger.debug( "AP {}: Combine sending and skip single Frame {}", accessPoint.getID(), header.toString() );
			} else {

				this.routeIncomingHmIPFrameFromLocalAdapter( accessPoint, header, payload, destinationString );
			}

		} catch (InvalidParameterLengthException e) {

			logger.debug( "Could not parse routing frame", e );

		} catch (InvalidEnumValueException e) {

			logger.debug( "Could not parse routing frame", e );
		}
	}

	/**
	 * Routes the given frame to the target access point
	 * 
	 * @param accessPoint
	 * @param header
	 * @param payload
	 * @param destinationString
	 */
	private void routeIncomingHmIPFrameFromLocalAdapter(ShareableHMIPAccessPoint accessPoint, MacHeader header, byte[] payload, String destinationString)
	{
		// Determine if this is a unicast or multicast frame
		ShareableHMIPAccessPoint routerAccessPoint = this.getRouterAccessPointByAddress( destinationString );

		// Unicast needs a first destination byte below 0xE0 and a known router with that address.
		// A destination starting with 0xDF that matches a router goes unicast, while 0xE0 or
		// above, or an unknown address, goes to the multicast group.
		if ((header.getDestination()[0] & 0xFF) < 0xE0 && routerAccessPoint != null) {

			RoutingMetaData routingMetaData = this.routingMetaDatas.get( routerAccessPoint.getID() );

			// Meta data can still be null for a known router that never sent a frame;
			// sendRoutedFrame then falls back to the multicast group.
			logger.debug( "AP {}: Send unicast {} Frame {}", accessPoint.getID(), routingMetaData != null ? routingMetaData.getHost() : null, header.toString() );

			// The sending master's key secures the frame, not the router's own entry in
			// routingKeys.
			this.sendRoutedFrame( accessPoint, header, payload, this.routingKeys.get( accessPoint.getID() ), routingMetaData );

		} else {

			logger.debug( "AP {}: Send Multi/broadcast Frame {}", accessPoint.getID(), header.toString() );
			// Passing null meta data makes sendRoutedFrame use the multicast group and fallback
			// port.
			this.sendRoutedFrame( accessPoint, header, payload, this.routingKeys.get( accessPoint.getID() ), null );
		}
	}

	/**
	 * Tries to combine frames into one frame that can be send to reduce frame count of sent frames
	 * 
	 * @param header
	 * @param payload
	 * @param destinationString
	 * @param accessPoint
	 * @return if true this frame should combined and need to skip the single frame send process
	 */
	private boolean combineFramesForSendingIfNeeded(MacHeader header, byte[] payload, String destinationString, ShareableHMIPAccessPoint accessPoint)
	{

		// route response frames and routing table response frames should be collected to one frame if the do not reach the maximum frame length
		if (header.getFrameContentType() == FrameContentType.HM_IP_ROUTE_MANAGEMENT) {

			RouteManagementHeader routeManagementHeader = new RouteManagementHeader( header );

			try {

				// Index where the response data begins after the route management header.
				int index = routeManagementHeader.parseAdditionalHeaderBytes( payload, 0 );

				// Only route response and routing table responses should be collected
				if (routeManagementHeader.getFrameType() != RouteManagementCommandType.ROUTE_RESPONSE
						&& routeManagementHeader.getFrameType() != RouteManagementCommandType.ROUTING_TABLE_RESPONSE) {

					return false;
				}

				// Merging is done per sending access point, destination and response type, for
				// example "AP1:ABCDEF:ROUTE_RESPONSE".
				StringBuilder sb = new StringBuilder();
				sb.append( accessPoint.getID() );
				sb.append( ":" );
				sb.append( destinationString );
				sb.append( ":" );
				sb.append( routeManagementHeader.getFrameType().name() );
				String combinationId = sb.toString();

				IHomeMaticIPFrame combinationFrame = this.combinationFrameMap.get( combinationId );
				// Only the first frame of a batch starts the delay timer; later frames just add to
				// the stored frame.
				boolean startDelayTimer = combinationFrame == null;

				if (routeManagementHeader.getFrameType() == RouteManagementCommandType.ROUTE_RESPONSE) {

					payload = ByteArrayUtils.readToEnd( payload, index );
					RouteResponseFrame incomingRouteResponseFrame = new RouteResponseFrame( routeManagementHeader );

					incomingRouteResponseFrame.setPayload( payload );

					if (combinationFrame == null) {

						combinationFrame = incomingRouteResponseFrame;
						this.combinationFrameMap.put( combinationId, incomingRouteResponseFrame );

					} else {

						RouteResponseFrame combinationRouteResponseFrame = (RouteResponseFrame) combinationFrame;
						combinationRouteResponseFrame.getRouteResponses().addAll( incomingRouteResponseFrame.getRouteResponses() );

						// With 30 or more responses the batch is sent now and removed. The timer
						// started by the first frame later finds no entry, and sendCombinedFrame
						// ignores the null it receives.
						if (combinationRouteResponseFrame.getRouteResponses().size() >= 30) {

							this.sendCombinedFrame( destinationString, accessPoint, this.combinationFrameMap.remove( combinationId ) );
						}
					}

				} else if (routeManagementHeader.getFrameType() == RouteManagementCommandType.ROUTING_TABLE_RESPONSE) {

					payload = ByteArrayUtils.readToEnd( payload, index );
					RoutingTableResponseFrame incomingRoutingTableResponseFrame = new RoutingTableResponseFrame( routeManagementHeader );

					incomingRoutingTableResponseFrame.setPayload( payload );

					if (combinationFrame == null) {

						combinationFrame = incomingRoutingTableResponseFrame;
						this.combinationFrameMap.put( combinationId, incomingRoutingTableResponseFrame );

					} else {

						RoutingTableResponseFrame combinationRoutingTableResponseFrame = (RoutingTableResponseFrame) combinationFrame;
						combinationRoutingTableResponseFrame.getRouteResponses().addAll( incomingRoutingTableResponseFrame.getRouteResponses() );

						if (combinationRoutingTableResponseFrame.getRouteResponses().size() >= 30) {

							this.sendCombinedFrame( destinationString, accessPoint, this.combinationFrameMap.remove( combinationId ) );
						}
					}
				}

				if (startDelayTimer) {

					// Flushes whatever has been gathered COMBINATION_DELAY ms after the first
					// frame of the batch.
					vertx.setTimer( COMBINATION_DELAY,
							event -> this.sendCombinedFrame( destinationString, accessPoint, this.combinationFrameMap.remove( combinationId ) ) );
				}

				// Signals the caller to skip sending this frame on its own.
				return true;

			} catch (InvalidEnumValueException e) {

				// On parse errors the method falls through to return false, so the caller sends
				// the frame unmerged.
				logger.warn( "AP {}: Router {} - Could not parse outgoing frame {} payload {}, {}", accessPoint.getID(),
						destinationString, routeManagementHeader.toString(), ByteArrayUtils.getHexString( payload ), e.getMessage() );

			} catch (InvalidParameterLengthException e) {

				logger.warn( "AP {}: Router {} - Could not parse outgoing frame {} payload {}, {}", accessPoint.getID(),
						destinationString, routeManagementHeader.toString(), ByteArrayUtils.getHexString( payload ), e.getMessage() );
			}
		}

		return false;
	}

	/**
	 * Reassembles the combined frame and routes it to the target access point
	 * 
	 * @param destinationString
	 * @param accessPoint
	 * @param combinationFrame
	 */
	private void sendCombinedFrame(String destinationString, ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame combinationFrame)
	{
		// A null frame, for example after the threshold already removed the entry, or any other
		// frame type is ignored.
		if (combinationFrame != null && (combinationFrame.getFrameType() == HomeMaticIPFrameType.HMIP_RM_ROUTE_RESPONSE
				|| combinationFrame.getFrameType() == HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_RESPONSE)) {

			RouteManagementHeader routeManagementHeader = (RouteManagementHeader) combinationFrame.getHeader();

			try {

				// Header bytes go into a buffer of capacity 1000, and the merged responses are
				// appended as payload.
				ByteBuffer bb = routeManagementHeader.getRawHeaderData( 1000 );

				if (combinationFrame instanceof RouteResponseFrame) {

					((RouteResponseFrame) combinationFrame).generatePayload( bb );

				} else if (combinationFrame instanceof RoutingTableResponseFrame) {

					((RoutingTableResponseFrame) combinationFrame).generatePayload( bb );
				}

				byte[] frameData = ByteArrayUtils.getUsedData( bb );

				// The merged frame is parsed back into MAC header and payload so it takes the same
				// routing path as a single frame.
				MacHeader header = new MacHeader();
				int index = header.parseBytes( frameData );
				byte[] payload = ByteArrayUtils.readToEnd( frameData, index );

				this.routeIncomingHmIPFrameFromLocalAdapter( accessPoint, header, payload, destinationString );

			} catch (InvalidParameterLengthException e) {

				logger.warn( "AP {}: Router {} - Could not reasseble outgoing frame {}, {}", accessPoint.getID(), destinationString,
						combinationFrame.getHeader().toString(), e.getMessage() );

			} catch (InvalidEnumValueException e) {

				logger.warn( "AP {}: Router {} - Could not reasseble outgoing frame {}, {}", accessPoint.getID(), destinationString,
						combinationFrame.getHeader().toString(), e.getMessage() );

			}

		}

	}

	/**
	 * Sends a frame to the given routing meta data
	 * 
	 * @param accessPoint
	 * @param header
	 * @param payload
	 * @param routingKey
	 * @param routingMetaData
	 */
	private void sendRoutedFrame(ShareableHMIPAccessPoint accessPoint, MacHeader header, byte[] payload, RoutingKey routingKey,
			RoutingMetaData routingMetaData)
	{

		try {

			// Without meta data the frame goes to the multicast group on port 43438.
			String host = routingMetaData != null ? routingMetaData.getHost() : UdpServer.MULTICAST_GROUP;
			int port = routingMetaData != null ? routingMetaData.getPort() : 43438;

			RoutingHeader routingHeader = new RoutingHeader();
			routingHeader.setSource( header.getSource() );
			// Router and MAC content types are mapped by their numeric value; an unmatched value
			// throws InvalidEnumValueException and the frame is only logged.
			routingHeader.setFrameContentType( RouterFrameContentType.getByValue( header.getFrameContentType().getValue() ) );

			routingHeader.setIpAddressExtensionControl( header.getIpAddressExtensionControl() );
			routingHeader.setLocalHopLimit( header.getLocalHopLimit() );
			routingHeader.setMacQoSLow( header.isMacQoSLow() );
			routingHeader.setHomeMaticIPVersion( header.getHomeMaticIPVersion() );
			routingHeader.setIpDestination( header.getIpDestination() );
			routingHeader.setIpSource( header.getIpSource() );

			this.sendRoutingFrame( accessPoint, payload, routingKey, host, port, routingHeader );

		} catch (InvalidParameterLengthException e) {

			logger.debug( "Could not parse routing frame", e );

		} catch (InvalidEnumValueException e) {

			logger.debug( "Could not parse routing frame", e );
		}
	}

	/**
	 * Sends a routing frame to the target host and port with the given routing header fields
	 * 
	 * @param accessPoint
	 * @param payload
	 * @param routingKey
	 * @param host
	 * @param port
	 * @param routingHeader
	 * @throws InvalidParameterLengthException
	 */
	private void sendRoutingFrame(ShareableHMIPAccessPoint accessPoint, byte[] payload, RoutingKey routingKey, String host, int port,
			RoutingHeader routingHeader) throws InvalidParameterLengthException
	{
		// The encrypted part of the header, such as the IP address fields, is written first and
		// the payload is appended; together they form the plaintext. This matches the receive
		// side, where parseIPAddressControlBytes reads those fields from decrypted data.
		ByteBuffer encryptionData = routingHeader.getEncryptedHeaderData( ByteBuffer.allocate( 1000 ) );
		encryptionData.put( payload );

		byte[] encryptionPayload = ByteArrayUtils.getUsedData( encryptionData );

		// The counter of the access point named as sender provides the security number; every
		// value divisible by 256 triggers a persistence save.
		long routerSecurityNumber = accessPoint.getNextRoutingSecurityCounter();

		if (routerSecurityNumber % 256 == 0) {

			PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO( PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT,
					accessPoint.getID() );

			vertx.eventBus().send( "persistence.hmip", saveCommandDTO.toJson() );
		}

		// Key base, security number and security control must be set before the nonce is built,
		// because the nonce is taken from these header fields.
		routingHeader.setKeyBaseState( (byte) 1 );
		routingHeader.setKeyBase( routingKey.getKeyBase() );
		routingHeader.setRouterSecurityNumber( ByteArrayUtils.getBytes( routerSecurityNumber, 8 ) );
		// Payload is encrypted
		routingHeader.setRouterSecurityControl( RouterSecurityControl.ROUTER_SECURITY_ENABLED );

		byte[] nonce = this.generateRoutingProtocolNonce( routingHeader );
		// MIC over the plaintext, then encryption with the same key and nonce, the reverse of
		// decryptAndHandleRoutingProtocolFrame.
		byte[] calculatedMIC = CbcMacAes.calculateMIC( routingKey.getRoutingKey(), encryptionPayload, nonce, 8 );
		routingHeader.setMacIntegrityCode( calculatedMIC );
		byte[] encryptedData = CbcMacAes.encryptOrDecrypt( routingKey.getRoutingKey(), encryptionPayload, nonce );

		// The unencrypted header precedes the ciphertext in the UDP frame.
		ByteBuffer routingFrameBuffer = routingHeader.getUnencryptedHeaderData();
		routingFrameBuffer.put( encryptedData );

		this.udpServer.send( ByteArrayUtils.getUsedData( routingFrameBuffer ), port, host );
	}
}
