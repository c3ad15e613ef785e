/*
 * Drives a remote access point through a fixed start-up dialogue over its communication adapter,
 * then hands the access point over for normal operation. startInitialization arms a 60 second
 * timer and sends the first request. Every later request comes from responseReceived:
 * handleStepResponse records each acknowledged answer, and performNextStep picks the next request,
 * keyed by the transaction ID the answer carries. BUSY answers are resent through retryStep, and
 * any other answer type ends the connection through terminateAPConnection. The sequence ends in
 * initAdapter once the link partner list arrives, or in terminateAPConnection on error or timeout;
 * both cancel the timer and release the adapter.
 */
package de.eq3.cbcs.lib.remotecommadapter.adapter;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.lib.remotecommadapter.AccessPointDisconnectReason;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServicePropertyHelper;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Handles the initialization of the remote-connected HomeMatic IP eQ-3 Access
 * Point. Listens on the incoming responses, parse them and send new commands.
 * 
 * It has to be made sure that only one instance of this class is used per
 * connection. Therefore, the communication adapter must be unique per
 * connection.
 */
public class HMIPTRXRemoteInitialResponseListener implements
        IResponseListener, IIdentifyEventListener {

    /**
     * Some transaction IDs for the different steps of the initialization.
     */
    private static final int TRANSACTION_ID_INITIAL_STEP = 0;

    /**
     * The transaction IDs double as step numbers. performNextStep and handleStepResponse switch on
     * them, and retryStep resends steps 1 to 5 by calling performNextStep with the ID minus one,
     * so these values must stay consecutive in this order.
     */
    private static final int TRANSACTION_ID_START_APPLICATION = 1;

    private static final int TRANSACTION_ID_SET_NETWORKKEY = 2;

    private static final int TRANSACTION_ID_SET_ADDRESS = 3;

    private static final int TRANSACTION_ID_GET_SECURITY_COUNTER = 4;

    private static final int TRANSACTION_ID_SET_SECURITY_COUNTER = 5;

    private static final int TRANSACTION_ID_GET_LINK_PARTNER = 6;

    private static final int TRANSACTION_ID_NWK_EXCHANGE_READ = 7;

    private static final int TRANSACTION_ID_NWK_EXCHANGE_WRITE = 8;

    /**
     * The caller ID of this transmission, which can be sent as source along
     * with transactions etc.
     */
    private static final String CALLER_ID = "remoteAdapterInitialization";

    /**
     * Milliseconds allowed for the whole sequence, from startInitialization until initAdapter or
     * terminateAPConnection cancels the timer. If neither runs first, the connection is ended with
     * INIT_FAILED_TIMEOUT.
     */
    private static final long INITIALIZATION_TIMEOUT = 60000;

    private static IEQ3Logger logger = EQ3LoggerFactory
            .getLogger(HMIPTRXRemoteInitialResponseListener.class);

    /**
     * This Map contains all initial-connected access points (and their initial
     * HMIPTRXRemoteInitialCommAdapter).
     */
    final LocalMap<String, HomeMaticIPTRXRemoteInitialCommAdapter> initialRemoteCommAdapterMap;

    private final HMIPAccessPoint accessPoint;

    private final EventBus eventBus;

    private final Vertx vertx;

    private final String handlerId;

    /**
     * Set to null by terminateAPConnection and by initAdapter once the adapter is released; the
     * step methods dereference it, so they rely on being called before that.
     */
    private HomeMaticIPTRXCommAdapter hmip_adapter;

    /**
     * Stays null until the GET_SECURITY_COUNTER answer is acknowledged;
     * checkAndUpdateSecurityCounter treats null as a failed read.
     */
    private Long currentSecurityCounter;

    /**
     * RF address of the access point, parsed once from its hexadecimal address string and sent in
     * the set-address step.
     */
    private final int ipAddress;

    /**
     * Count of consecutive BUSY answers. Every ACK resets it, so each step gets its own retry
     * budget.
     */
    private int retries;

    /**
     * Sent to the adapter only when it holds exactly 16 bytes; otherwise the network key step is
     * skipped.
     */
    private final byte[] networkKey;

    /**
     * Set when the identify string shows a bootloader, so that performNextStep inserts the
     * start-application step before the key or address step.
     */
    private boolean startApplication = false;

    /**
     * Vert.x timer ID from startInitialization, cancelled on either way out of the sequence.
     */
    private long timerID;

    /**
     * Constructor
     */
    public HMIPTRXRemoteInitialResponseListener(HMIPAccessPoint accessPoint,
            Vertx vertx, HomeMaticIPTRXCommAdapter hmip_adapter,
            String handlerId) {
        // The adapter must be a HomeMaticIPTRXRemoteInitialCommAdapter, because
        // terminateAPConnection and initAdapter cast it to that type to unregister it.
        this.accessPoint = accessPoint;
        this.vertx = vertx;
        this.eventBus = vertx.eventBus();
        this.hmip_adapter = hmip_adapter;
        // Registers this object for both command answers and identify events, so from here on the
        // adapter calls back into responseReceived and IdentifyReceived.
        this.hmip_adapter.addResponseListener(this);
        this.hmip_adapter.addIdentifyReceivedListener(this);
        this.handlerId = handlerId;

        // Vert.x local map shared under this name within the Vert.x instance; this class only
        // removes its own entry, keyed by access point ID.
        this.initialRemoteCommAdapterMap = vertx.sharedData()
                .getLocalMap("access.points.connected.sgtin.initial.com.adapter");

        // Parsed as base 16, so an address such as "1A2B3C" gives 0x1A2B3C; a non-hexadecimal
        // address throws NumberFormatException out of the constructor.
        this.ipAddress = Integer.parseInt(accessPoint.getAddress(), 16);

        String configuredNetworkKey;

        // Reads the key from configuration with an empty default; a read error is logged and
        // treated as no key.
        try {
            configuredNetworkKey = ServicePropertyHelper.get("Network.Key",
                    "Network.Key.File", "");

        } catch (IOException e) {

            logger.error(
                    "Error while trying to load network key from configuration:",
                    e);

            configuredNetworkKey = null;
        }

        // Both null and empty mean no key, which leaves networkKey null so the key step is
        // skipped.
        if (configuredNetworkKey != null && !configuredNetworkKey.isEmpty()) {
            this.networkKey = ByteArrayUtils.getBytes(configuredNetworkKey);
        } else {
            this.networkKey = null;
        }
    }

    @Override
    public void responseReceived(HMIPTRXCommAdapterResponse response) {
        // Answers whose access point ID differs from this one are ignored before any state
        // changes.
        if (!response.getAccessPointId().equals(accessPoint.getID())) {
            return;
        }
        logger.debug(
                "AP {}: received adapter response for transaction: {}",
                accessPoint.getID(), response.getTransactionId());

        switch (response.getResponsetype()) {

        // Order matters here: the answer must be stored first, because performNextStep reads what
        // handleStepResponse set, such as startApplication and currentSecurityCounter.
        case ACK:
            retries = 0;
            handleStepResponse(response);
            performNextStep(response.getTransactionId());
            break;
        case BUSY:
            logger.debug(
                    "AP {}: adapter response: {} - try #{} - will retry again",
                    accessPoint.getID(), response.getResponsetype(),
                    (retries + 1));
            // Up to four resends per step: with retries at 0 to 3 the step is sent again, and the
            // fifth BUSY in a row, seen with retries at 4, ends the connection.
            if (retries < 4) {
                retryStep(response.getTransactionId());
                retries++;
            } else {
                logger.info(
                        "AP {}: adapter response: {} - maximum # of retries reached - terminating connection to AP",
                        accessPoint.getID(), response.getResponsetype());
                terminateAPConnection(AccessPointDisconnectReason.INIT_FAILED_BUSY);
            }
            break;

        // Any other response type ends the connection at once, without a retry.
        default:
            // all other cases
            logger.debug(
                    "AP {}: adapter error response: {} - terminating connection to AP",
                    accessPoint.getID(), response.getResponsetype());
            terminateAPConnection(AccessPointDisconnectReason.INIT_FAILED_ERROR);
            break;
        }
    }

    /**
     * Terminates the connection to this access point. Sends a remove to the
     * lookup, an information to all listeners that this connection has ended
     * and removes this listener and the adapter from the local map.
     * 
     * @param terminateDetail
     *            The reason for the termination.
     */
    private void terminateAPConnection(
            AccessPointDisconnectReason terminateDetail) {
        // The timer is cancelled first so the timeout handler cannot run this method again after
        // an error termination.
        vertx.cancelTimer(this.timerID);

        // remove this AP from the global lookup
        JsonObject lookupDeleteMsg = new JsonObject();
        lookupDeleteMsg.put("AccessPointId", this.accessPoint.getID());
        // A point-to-point send removes the access point from the lookup, while the terminate
        // event below is published to every consumer of that address.
        this.eventBus.send("access.point.lookup.delete", lookupDeleteMsg);

        JsonObject terminateConnectionMsg = new JsonObject();
        terminateConnectionMsg.put("AccessPointId", this.accessPoint.getID());
        terminateConnectionMsg.put("connectionTerminateEventOrigin",
                "connectionTerminateReasonAdapterInitFailed");
        terminateConnectionMsg.put("connectionTerminateDetail",
                terminateDetail.name());
        this.eventBus.publish("access.point.connection.terminate",
                terminateConnectionMsg);

        // remove this listener and the adapter from the local map, if possible
        if (this.hmip_adapter != null) {
            // Once the adapter field is null, a later call still sends both messages but skips
            // detaching and unregistering.
            this.hmip_adapter.removeResponseListener(this);
            ((HomeMaticIPTRXRemoteInitialCommAdapter) this.hmip_adapter)
                    .unregister();
        }

        // The entry is removed even without an adapter, so the map entry for this access point is
        // dropped in every case.
        this.initialRemoteCommAdapterMap.remove(this.accessPoint.getID());
        this.hmip_adapter = null;
    }

    /** Sends the step of the transaction again. */
    private void retryStep(int transactionId) {
        // Identify and the two network key exchange steps have their own resend paths; for the
        // exchange, checkBackupRestoreEncNWK decides again from the current exchange state.
        switch (transactionId) {
        case TRANSACTION_ID_INITIAL_STEP:
            getIdentify();
            break;
        case TRANSACTION_ID_NWK_EXCHANGE_READ:
        case TRANSACTION_ID_NWK_EXCHANGE_WRITE:
            checkBackupRestoreEncNWK();
            break;
        default:
            // Resends by replaying the step that normally follows the previous ID. For example,
            // BUSY on SET_ADDRESS (3) calls performNextStep(2), which sends setAddress again; BUSY
            // on GET_LINK_PARTNER (6) calls performNextStep(5), which reaches getLinkpartner
            // through checkBackupRestoreEncNWK when the state is BACKUP_DONE.
            performNextStep(transactionId - 1);
            break;
        }
    }

    /**
     * Maps the ID of the step just acknowledged to the request for the next step. IDs without a
     * case, such as GET_LINK_PARTNER, send nothing, because initAdapter has already run from
     * handleStepResponse.
     */
    private void performNextStep(int transactionId) {

        switch (transactionId) {
        // the failed command is resent in all cases when busy is received
        case TRANSACTION_ID_INITIAL_STEP:
            // A bootloader answer inserts the start-application step. Otherwise the key step runs
            // only for a 16-byte key, and without one the sequence goes straight to the address.
            if (this.startApplication) {
                startApplication();
            } else if (this.networkKey != null && this.networkKey.length == 16) {
                setNetworkKey();
            } else {
                setAddress();
            }
            break;
        case TRANSACTION_ID_START_APPLICATION:
            // After the application starts, the same key-or-address choice is made as after a
            // normal identify, since the bootloader path skipped it at step 0.
            if (this.networkKey != null && this.networkKey.length == 16) {
                setNetworkKey();
            } else {
                setAddress();
            }
            break;
        case TRANSACTION_ID_SET_NETWORKKEY:
            setAddress();
            break;
        case TRANSACTION_ID_SET_ADDRESS:
            getSecurityCounter();
            break;
        case TRANSACTION_ID_GET_SECURITY_COUNTER:
            // This may send a set command or go directly to the network key exchange, depending on
            // the comparison in checkAndUpdateSecurityCounter.
            checkAndUpdateSecurityCounter();
            break;
        case TRANSACTION_ID_SET_SECURITY_COUNTER:
            checkBackupRestoreEncNWK();
            break;
        case TRANSACTION_ID_NWK_EXCHANGE_READ:
        case TRANSACTION_ID_NWK_EXCHANGE_WRITE:
            // Both exchange directions lead to the link partner query, the last request of the
            // sequence.
            getLinkpartner();
            break;
        }

    }

    /**
     * Records the payload of an acknowledged answer. The payload type depends on the step and is
     * cast accordingly, for example Long for the security counter and byte[][] for the link
     * partner list.
     */
    private void handleStepResponse(HMIPTRXCommAdapterResponse response) {
        switch (response.getTransactionId()) {
        case TRANSACTION_ID_INITIAL_STEP: {
            logger.debug("AP {}: identify is: {}", accessPoint.getID(),
                    response.getResponsedata());
            // An identify string ending in "_Bl" is not stored on the access point; only the flag
            // is set, so the application gets started.
            if (response.getResponsedata().toString().endsWith("_Bl")) {
                // this is a bootloader version - start application first
                this.startApplication = true;
            } else {
                this.accessPoint
                        .setIdentifyString(response.getResponsedata().toString());
            }

            break;
        }
        case TRANSACTION_ID_START_APPLICATION: {
            break;
        }
        case TRANSACTION_ID_SET_NETWORKKEY: {
            break;
        }
        case TRANSACTION_ID_SET_ADDRESS: {
            break;
        }
        case TRANSACTION_ID_GET_SECURITY_COUNTER: {
            // The cast relies on the adapter delivering a Long for this step; a null payload is
            // kept here and caught later in checkAndUpdateSecurityCounter.
            this.currentSecurityCounter = (Long) response.getResponsedata();
            logger.debug("AP {}: current Security Counter: {}",
                    accessPoint.getID(), this.currentSecurityCounter);
            break;
        }
        case TRANSACTION_ID_SET_SECURITY_COUNTER: {
            break;
        }
        case TRANSACTION_ID_NWK_EXCHANGE_READ: {
            EncryptedNetworkKey encryptedNetworkKey = (EncryptedNetworkKey) response
                    .getResponsedata();
            // The store command is built before the null check but is sent only when a key was
            // read.
            PersistenceAccessPointNetworkKeyExchangeCommandDTO storeCommandDTO = new PersistenceAccessPointNetworkKeyExchangeCommandDTO(
                    PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA,
                    this.accessPoint.getID(),
                    new AccessPointNetworkKeyExchangeDTO(
                            encryptedNetworkKey));

            // A read key marks the backup as done and is handed to persistence; a missing key ends
            // the connection with INIT_FAILED_NWK_READ.
            if (encryptedNetworkKey != null) {
                this.accessPoint
                        .setNwkExchangeState(AccessPointNetworkKeyExchangeState.BACKUP_DONE);
                this.vertx.eventBus().send("persistence.hmip",
                        storeCommandDTO.toJson());
            } else {
                logger.warn("AP {}: Encrypted NWK could not be read",
                        accessPoint.getID());
                terminateAPConnection(
                        AccessPointDisconnectReason.INIT_FAILED_NWK_READ);
            }
            break;
        }
        case TRANSACTION_ID_NWK_EXCHANGE_WRITE: {
            // After the restored key is written, the state is also set to BACKUP_DONE, and the
            // whole access point is saved so the new state persists.
            this.accessPoint
                    .setNwkExchangeState(AccessPointNetworkKeyExchangeState.BACKUP_DONE);

            PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(
                    PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT,
                    this.accessPoint.getID());
            this.vertx.eventBus().send("persistence.hmip", saveCommandDTO.toJson());
            break;
        }
        case TRANSACTION_ID_GET_LINK_PARTNER: {
            // Each entry is one link partner address in raw bytes; an empty array still leads to
            // initAdapter, with an empty list.
            byte[][] linkpartnerList = (byte[][]) response.getResponsedata();
            if (linkpartnerList.length > 0) {
                logger.debug("AP {}: TRX adapter has {} link partner",
                        accessPoint.getID(), linkpartnerList.length);
            } else {
                logger.debug("AP {}: TRX adapter has no linkpartner",
                        accessPoint.getID());
            }

            // Addresses become hex strings so initAdapter can compare them with the keys of the
            // access point's device map.
            List<String> linkPartnerAddresses = new ArrayList<>(
                    linkpartnerList.length);
            for (int i = 0; i < linkpartnerList.length; i++) {
                linkPartnerAddresses
                        .add(ByteArrayUtils.getHexString(linkpartnerList[i]));
            }
            this.initAdapter(linkPartnerAddresses);
            break;
        }
        default: {
            // Transaction IDs outside the known steps end the connection; performNextStep then
            // finds no case and sends nothing.
            logger.error(
                    "AP {}: adapter received unexpected response - terminating connection to AP",
                    accessPoint.getID());
            terminateAPConnection(AccessPointDisconnectReason.INIT_FAILED_ERROR);
            break;
        }
        }
    }

    /**
     * Called once after construction. It arms the timeout and sends identify, after which
     * responseReceived carries the sequence forward.
     */
    public void startInitialization() {
        this.timerID = this.vertx.setTimer(INITIALIZATION_TIMEOUT,
                new Handler<Long>() {
                    @Override
                    public void handle(Long timerId) {
                        terminateAPConnection(
                                AccessPointDisconnectReason.INIT_FAILED_TIMEOUT);
                    }
                });

        logger.info("AP {}: starting initialization of adapter",
                accessPoint.getID());
        getIdentify();
    }

    /**
     * Compares the counter read from the adapter with one derived from elapsed time. If the
     * adapter's counter is behind, it is raised; otherwise a larger offset is recorded so later
     * derivations start high enough.
     */
    private void checkAndUpdateSecurityCounter() {

        if (this.currentSecurityCounter == null) {
            logger.debug("AP {}: current Security Counter could not be read",
                    this.accessPoint.getID());

            // terminate this connection
            terminateAPConnection(
                    AccessPointDisconnectReason.INIT_FAILED_SEC_COUNT);
        } else {

            // The derived counter grows by one every 300 ms since the access point's first
            // connection, plus one, plus the stored offset.
            long currentTime = System.currentTimeMillis();

            long timeDiff = currentTime
                    - this.accessPoint.getFirstConnectTimestamp();
            logger.debug(
                    "AP {}: time difference: {}; current: {}; firstConnect: {}; offset: {}",
                    accessPoint.getID(), timeDiff, currentTime,
                    this.accessPoint.getFirstConnectTimestamp(),
                    this.accessPoint.getSecurityCounterOffset());

            // Worked example: 3000 ms since first connect gives 3000 / 300 = 10, plus 1 = 11; with
            // an offset of 100 the derived counter is 111.
            timeDiff = timeDiff / 300;
            // ein bedarfloser Zähler ist nicht hilfreich
            timeDiff += 1;
            // Offset berücksichtigen, wichtig ab zweiter Verbindung mit AP
            long calculatedSecurityCounter = timeDiff
                    + this.accessPoint.getSecurityCounterOffset();

            // With an adapter counter of 50, 111 is larger and is written to the adapter as step
            // 5; the sequence resumes when that write is acknowledged.
            if (calculatedSecurityCounter > this.currentSecurityCounter) {
                setSecurityCounter(calculatedSecurityCounter);
            } else {
                logger.debug(
                        "AP {}: old > new; no Security Counter update necessary",
                        accessPoint.getID());

                // Offset speichern, wenn Bedarf
                long correctOffset = this.currentSecurityCounter - timeDiff;
                // With an adapter counter of 500 instead, nothing is written, and the corrected
                // offset is 500 - 11 = 489. That exceeds 100, so it is stored and saved; a smaller
                // or equal correction is ignored, so the offset only grows.
                if (correctOffset > this.accessPoint.getSecurityCounterOffset()) {
                    logger.debug("AP {}: store corrected security counter offset",
                            accessPoint.getID());
                    this.accessPoint
                            .setSecurityCounterOffset(correctOffset);

                    // Zugangspunkt abspeichern
                    PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(
                            PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT,
                            this.accessPoint.getID());
                    this.vertx.eventBus().send("persistence.hmip", saveCommandDTO.toJson());
                }

                // weiter im Flow
                checkBackupRestoreEncNWK();
            }
        }
    }

    /**
     * Each send method below catches and logs any exception without retrying or terminating, so a
     * failed send leaves the sequence waiting until the 60 second timer ends the connection.
     */
    private void startApplication() {
        try {
            logger.debug("AP {}: starting application", accessPoint.getID());
            this.hmip_adapter.startApplication(this.accessPoint.getID(),
                    TRANSACTION_ID_START_APPLICATION);
        } catch (Exception e) {
            logger.error("AP {}: could not start application {}",
                    accessPoint.getID(), e);
        }
    }

    private void getIdentify() {
        try {
            logger.debug("AP {}: getting identify", accessPoint.getID());
            this.hmip_adapter.getIdentify(this.accessPoint.getID(),
                    TRANSACTION_ID_INITIAL_STEP);
        } catch (Exception e) {
            logger.error("AP {}: could not get identify {}", accessPoint.getID(),
                    e);
        }
    }

    private void setNetworkKey() {
        try {
            logger.debug("AP {}: setting network key",
                    accessPoint.getID());
            // Only reached when networkKey holds 16 bytes, as checked in performNextStep.
            this.hmip_adapter.setNetworkKey(this.networkKey,
                    this.accessPoint.getID(), TRANSACTION_ID_SET_NETWORKKEY);
        } catch (Exception e) {
            logger.error("AP {}: could not set network key {}",
                    accessPoint.getID(), e);
        }

    }

    private void setAddress() {
        try {
            logger.debug("AP {}: setting RF address to {}",
                    accessPoint.getID(), Integer.toHexString(this.ipAddress));
            // Sends the address parsed in the constructor; the log line shows it in hex.
            this.hmip_adapter.setDefaultIP(this.ipAddress,
                    this.accessPoint.getID(), TRANSACTION_ID_SET_ADDRESS);
        } catch (Exception e) {
            logger.error("AP {}: could not set default IP {}",
                    accessPoint.getID(), e);
        }
    }

    private void getSecurityCounter() {
        try {
            logger.debug("AP {}: retrieving security counter.",
                    accessPoint.getID());
            this.hmip_adapter.getSecurityCounter(this.accessPoint.getID(),
                    TRANSACTION_ID_GET_SECURITY_COUNTER);
        } catch (Exception e) {
            logger.error("AP {}: could not get security counter {}",
                    accessPoint.getID(), e);
        }
    }

    /**
     * Called only when the derived value is larger than the adapter's current counter.
     */
    private void setSecurityCounter(Long newSecurityCounter) {
        try {
            logger.info("AP {}: new Security Counter: "
                    + newSecurityCounter, accessPoint.getID());
            this.hmip_adapter.setSecurityCounter(newSecurityCounter,
                    this.accessPoint.getID(), TRANSACTION_ID_SET_SECURITY_COUNTER);
        } catch (Exception e) {
            logger.error("AP {}: could not set security counter {}",
                    accessPoint.getID(), e);
        }
    }

    private void getEncryptedNetworkKey() {
        try {
            logger.debug("AP {}: retrieving encrypted network key.",
                    accessPoint.getID());
            // The answer to this read is handled in handleStepResponse, which saves the key and
            // sets the state to BACKUP_DONE.
            this.hmip_adapter.getEncryptedNetworkKey(this.accessPoint.getID(),
                    TRANSACTION_ID_NWK_EXCHANGE_READ);
        } catch (Exception e) {
            logger.error("AP {}: could not get encrypted network key {}",
                    accessPoint.getID(), e);
        }
    }

    /**
     * Restoring takes two hops: the stored exchange data is first loaded from persistence, and the
     * write command goes to the adapter only in the reply handler.
     */
    private void setEncryptedNetworkKey() {

        PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA,
                this.accessPoint.getID());
        this.vertx.eventBus().send("persistence.hmip", commandDTO.toJson(),
                new Handler<AsyncResult<Message<JsonObject>>>() {

                    @Override
                    public void handle(AsyncResult<Message<JsonObject>> event) {
                        // On a failed load nothing is written, and no later step is triggered from
                        // here.
                        if (event.failed()) {
                            logger.error("AP {}: could not load network key exchange data {}",
                                    accessPoint.getID(), event.cause());
                            return;
                        }
                        AccessPointNetworkKeyExchangeDTO keyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
                        // The reply body fills the DTO, whose encrypted key is then written with
                        // transaction ID 8, so its acknowledgement continues the sequence.
                        keyExchangeDTO.init(event.result().body());

                        try {
                            hmip_adapter.setEncryptedNetworkKey(
                                    keyExchangeDTO.getEncryptedNetworkKey(),
                                    accessPoint.getID(),
                                    TRANSACTION_ID_NWK_EXCHANGE_WRITE);
                        } catch (Exception e) {
                            logger.error("AP {}: could not set encrypted network key {}",
                                    accessPoint.getID(), e);
                        }
                    }
                });

    }

    private void getLinkpartner() {
        try {
            logger.debug("AP {}: retrieving link partners.", accessPoint.getID());
            // Final request of the sequence; its answer reaches initAdapter through
            // handleStepResponse.
            this.hmip_adapter.getLinkPartnerList(this.accessPoint.getID(),
                    TRANSACTION_ID_GET_LINK_PARTNER);
        } catch (Exception e) {
            logger.error("AP {}: could not request link partner list {}",
                    accessPoint.getID(), e);
        }
    }

    private void checkBackupRestoreEncNWK() {
        // Chooses the exchange step from the state stored on the access point. A needed backup
        // reads the key from the adapter, a needed restore writes the stored key back, and a
        // finished backup goes straight to the link partners.
        switch (this.accessPoint.getNwkExchangeState()) {
            case BACKUP_NEEDED:
                getEncryptedNetworkKey();
                break;

            case RESTORE_NEEDED:
                setEncryptedNetworkKey();
                break;

            case BACKUP_DONE:
                getLinkpartner();
                break;

            // Any other state sends no request, so the sequence does not advance from here.
            default:
                break;
        }
    }

    /**
     * Finishes the initialization. Devices of the access point which are not
     * among its link partners are reallocated, link partners which are not
     * known as devices of the access point are removed.
     * 
     * @param linkPartnerAddresses
     *            The addresses of the link partners reported by the adapter.
     */
    private void initAdapter(List<String> linkPartnerAddresses) {
        // Cancelling the timer first keeps the timeout from terminating a connection that has
        // finished; both branches below end with the access point being saved.
        vertx.cancelTimer(this.timerID);
        // Terminate Connection, if Access Point has a Master (UDP)
        if (accessPoint.hasMaster()
                && (accessPoint.getLanRouterState() == LanRouterState.ROUTER_ACTIVE
                        || accessPoint.getLanRouterState() == LanRouterState.ROUTER_OFFLINE)) {
            // An access point with a master in the ROUTER_ACTIVE or ROUTER_OFFLINE state is
            // disconnected with the data transfer reason instead of being handed over.
            logger.debug(
                    "AP {}: Router initialization done, disconnect for using UDP with Master {}",
                    accessPoint.getID(), accessPoint.getMasterId());
            terminateAPConnection(
                    AccessPointDisconnectReason.SERVER_DISCONNECT_INITIALIZED_DATA_TRANSFER);

        } else {

            logger.debug("AP {}: Initialize listener", this.accessPoint.getID());

            // The listener, map entry and adapter registration are released before the hand-over
            // request is sent, so this object receives no further answers.
            this.hmip_adapter.removeResponseListener(this);
            this.initialRemoteCommAdapterMap.remove(this.accessPoint.getID());
            ((HomeMaticIPTRXRemoteInitialCommAdapter) this.hmip_adapter)
                    .unregister();
            this.hmip_adapter = null;

            // move the adapter to the AccessPointCommunicator
            JsonObject addAccessPointToAdapter = new JsonObject();
            addAccessPointToAdapter.put("AccessPointId",
                    this.accessPoint.getID());
            // The reconciliation in this reply handler runs asynchronously, after setConnected and
            // the notification below have already run.
            this.eventBus.send("access.point.add.to.adapter",
                    addAccessPointToAdapter, message -> {

                        for (String deviceAddress : this.accessPoint
                                .getDeviceMap().keySet()) {
                            // Devices that are link partners, and the entry for the access point's
                            // own address, need no action; every other device gets a reallocate
                            // transaction.
                            if ((linkPartnerAddresses != null)
                                    && ((linkPartnerAddresses
                                            .contains(deviceAddress))
                                            || (deviceAddress.equals(
                                                    this.accessPoint
                                                            .getAddress())))) {
                                continue;
                            }
                            IDevice device = this.accessPoint
                                    .getDevice(deviceAddress);

                            TransactionManager transactionManager = this.accessPoint
                                    .getTransactionManager();
                            Transaction transaction = TransactionTaskFactory
                                    .createReallocateDeviceTransaction(
                                            this.accessPoint, device, "event",
                                            false);
                            // The worker is started only if the transaction manager accepted the
                            // transaction.
                            if (transactionManager.addTransaction(transaction)) {
                                eventBus.send("rf.out.hmip",
                                        new StartWorkerDTO(
                                                this.accessPoint.getID())
                                                        .toJson());
                            }
                        }

                        if (linkPartnerAddresses != null) {
                            // The reverse check: link partners with no matching device get a
                            // remove-link-partner transaction, again starting the worker only when
                            // it is accepted.
                            for (String deviceAddress : linkPartnerAddresses) {
                                if (!this.accessPoint.getDeviceMap()
                                        .containsKey(deviceAddress)) {
                                    TransactionManager transactionManager = this.accessPoint
                                            .getTransactionManager();
                                    Transaction transaction = TransactionTaskFactory
                                            .createRemoveLinkPartnerTransaction(
                                                    deviceAddress, "event", -1);
                                    if (transactionManager
                                            .addTransaction(transaction)) {
                                        eventBus.send("rf.out.hmip",
                                                new StartWorkerDTO(
                                                        this.accessPoint.getID())
                                                                .toJson());
                                    }
                                }
                            }
                        }
                    });

            // The access point counts as connected as soon as the hand-over is requested, before
            // the reply handler has run.
            this.accessPoint.setConnected(true);

            // Either router state leads to RECONFIGURE_ROUTER_MODE and a one-byte configuration
            // frame sent directly to the access point.
            if (accessPoint
                    .getLanRouterState() == LanRouterState.WAIT_TO_INITIALIZE_COPROZESSOR
                    || accessPoint
                            .getLanRouterState() == LanRouterState.RECONFIGURE_ROUTER_MODE) {
                accessPoint.setLanRouterState(
                        LanRouterState.RECONFIGURE_ROUTER_MODE);

                JsonObject obj = new JsonObject();
                obj.put("accesspoint.id", accessPoint.getID());
                obj.put("access.point.command",
                        "access.point.command.configuration");
                obj.put("frame.data", new byte[]{(byte) 0x73});
                vertx.eventBus()
                        .send("access.point.outgoing.direct.calls", obj);
            }

            // Tells backend listeners that the access point is connected, with CALLER_ID as the
            // source.
            AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
                    this.accessPoint.getID(), CALLER_ID, -1,
                    BackendNotificationType.ACCESS_POINT_CONNECTED);
            this.eventBus.publish("backend.notification.hmip",
                    notification.toJson());

        }

        // Zugangspunkt in jedem Fall abspeichern
        PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, this.accessPoint.getID());
        // Runs after both branches, so the access point is saved whether it was handed over or
        // disconnected.
        this.vertx.eventBus().send("persistence.hmip", saveCommandDTO.toJson());
    }

    /**
     * Requires the adapter field to be non-null, so it must run before terminateAPConnection or
     * initAdapter release the adapter.
     */
    public void unregister() {
        this.hmip_adapter.removeResponseListener(this);
    }

    @Override
    public void IdentifyReceived(Object sender, String identifyString) {
        // Identify events from the adapter overwrite the stored string directly, without the
        // bootloader check done in handleStepResponse.
        this.accessPoint.setIdentifyString(identifyString);
    }

    /**
     * Packs a dotted version into one number, one byte per part, starting with the most
     * significant of three bytes.
     */
    private long buildVersionNumberFromString(String version) {

        long ret = 0;

        int mask = 0x00FF0000;
        // An empty string returns 0; a part that is not an integer throws NumberFormatException.
        if (version.length() > 0) {
            StringTokenizer tokenizer = new StringTokenizer(version, ".");
            long value = 0;
            // Worked example for "1.2.3": 1 * 65565 = 0x1001D, masked to 0x10000. The factor then
            // drops to 65565 / 256 = 256 with mask 0xFF00, giving 512; then factor 1 and mask 0xFF
            // give 3, for a total of 0x010203 = 66051.
            long factor = 65565;
            while (tokenizer.hasMoreTokens()) {
                value = Integer.parseInt(tokenizer.nextToken());
                // Masking keeps only the byte for this position, so a part above 255 loses its
                // higher bits; a fourth part meets factor 0 and mask 0 and adds nothing.
                ret += (value * factor) & mask;
                factor = factor / 256;
                mask = mask >> 8;
            }
        }
        return ret;
    }
}
