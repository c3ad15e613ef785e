/*
 * Processes each binary websocket frame from an access point through chains of asynchronous
 * event-bus requests. A connection request first fetches keys on "access.point.keys.get" and then
 * resolves the access point SGTIN by websocket id. It stores the frame's nonce and MIC in a shared
 * map, then either queues a GetConnectionDataCommand on a master access point's transaction
 * manager or sends the key material to "access.point.connection.request". Any other frame is
 * resolved by websocket id and forwarded unchanged to "access.point.incoming.enc". After a
 * successful lookup, both paths report the receive timestamp on "access.point.watchdog.event". The
 * maps come from Vert.x local shared data, so handlers on the same Vert.x instance share their
 * entries.
 */
package de.eq3.cbcs.lib.remotecommadapter.device;

import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.GetConnectionDataCommand;
import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.keyserver.AccessPointExchangeMetaData;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;

public class WebSocketDataHandler implements Handler<Buffer> {

  private EventBus eventBus;
  private String binaryHandlerId;
  private IEQ3Logger logger = EQ3LoggerFactory.getLogger(getClass());
  /**
   * Keyed by access point SGTIN, it holds the nonce and MIC taken from the latest connection
   * request for that SGTIN.
   */
  private final LocalMap<String, AccessPointExchangeMetaData> accessPointExchangeMetadatas;
  private final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
  /**
   * Maps a router's SGTIN to its master's id, which is then resolved through accessPointMap.
   */
  private final LocalMap<String, String> routerToMasterAccessPointMap;
  /**
   * A missing entry for an SGTIN is one of the two conditions that routes the key exchange through
   * a master access point.
   */
  private LocalMap<String, byte[]> sgtinLocalKeyMap;
  /**
   * Sent to the key server under "SGTIN". This is separate from the access point's own SGTIN,
   * which goes under "inclusion.joining.device.id".
   */
  private final byte[] sgtinCrrfdBytes;

  public WebSocketDataHandler(Vertx vertxInstance, String binaryHandlerId, String sgtinCrrfd) {
    this.eventBus = vertxInstance.eventBus();
    this.binaryHandlerId = binaryHandlerId;
    this.sgtinCrrfdBytes = ByteArrayUtils.getBytes(sgtinCrrfd);
    this.accessPointExchangeMetadatas = vertxInstance.sharedData().getLocalMap("server.hmip.core.access.point.exchange.metadata");
    this.accessPointMap = vertxInstance.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
    this.routerToMasterAccessPointMap = vertxInstance.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.router");
    this.sgtinLocalKeyMap = vertxInstance.sharedData().getLocalMap("devicemanagment.hmip.devices.keys");
  }

  @Override
  public void handle(Buffer data) {

    byte[] hapFrame = data.getBytes();
    // Taken on receipt, before any asynchronous lookup, so the forwarded frame and the watchdog
    // event carry the arrival time rather than the reply time.
    long timestamp = System.currentTimeMillis();

    // Without this check, an empty frame would fail the connection-request test and be forwarded
    // on the other path.
    if (hapFrame.length == 0) {
      logger.warn("Ignoring empty frame on websocket {}", binaryHandlerId);
      return;
    }

    // A frame whose first byte maps to HAP_FRAME_CONNECTION_REQUEST takes the key-exchange path.
    // Every other frame type, known or not, is forwarded.
    if (isAccessPointConnectionRequest(hapFrame)) {

      // ask server core for keys
      final JsonObject jsonMsg = new JsonObject();
      // The same object is later reused as the websocket-id lookup request in
      // handleEncryptionGetKeysResponse, so it carries only the handler id.
      jsonMsg.put("WebSocketHandlerId", binaryHandlerId);
      eventBus.send("access.point.keys.get", jsonMsg, new Handler<AsyncResult<Message<JsonObject>>>() {
        @Override
        public void handle(AsyncResult<Message<JsonObject>> response) {
          handleEncryptionGetKeysResponse(hapFrame, timestamp, jsonMsg, response);
        }
      });

    } else {

      // ask server core for the access point belonging to this websocket id
      final JsonObject jsonMsg = new JsonObject();
      jsonMsg.put("WebSocketHandlerId", binaryHandlerId);
      eventBus.send("access.point.lookup.get.by.wsid", jsonMsg, new Handler<AsyncResult<Message<JsonObject>>>() {
        @Override
        public void handle(AsyncResult<Message<JsonObject>> response) {
          // On a failed lookup the frame is dropped with only a warning, and no watchdog event is
          // sent.
          if (response.failed()) {
            logger.warn("WebSocket {}: frame dropped, no access point: {}", binaryHandlerId, response.cause().getMessage());
            return;
          }
          String sgtin = response.result().body().getString("SGTIN");

          JsonObject jsonMsg = new JsonObject();
          jsonMsg.put("FrameData", hapFrame);
          jsonMsg.put("AccessPointId", sgtin);
          jsonMsg.put("WebSocketHandlerId", binaryHandlerId);
          jsonMsg.put("Timestamp", timestamp);
          // Sent without a reply handler, so delivery problems are not seen here.
          eventBus.send("access.point.incoming.enc", jsonMsg);

          JsonObject updateTimestampMsg = new JsonObject();
          updateTimestampMsg.put("AccessPointId", sgtin);
          updateTimestampMsg.put("Timestamp", timestamp);
          eventBus.send("access.point.watchdog.event", updateTimestampMsg);
        }
      });
    }
  }

  /**
   * Checks if received frame is of type HAP_FRAME_CONNECTION_REQUEST
   * 
   * @param hapFrame the raw binary frame
   * @return boolean
   */
  private boolean isAccessPointConnectionRequest(byte[] hapFrame) {

    return AccessPointFrameFactory.isAccessPointConnectionRequest(hapFrame);

  }


  /**
   * This is the second stage of the connection-request path, run once the key request replies. It
   * then looks up the SGTIN by websocket id, and the inner handler uses the keys read here.
   */
  private void handleEncryptionGetKeysResponse(byte[] hapFrame, long timestamp, JsonObject jsonMsg,
      AsyncResult<Message<JsonObject>> response) {

    if (response.failed()) {
      logger.warn("WebSocket {}: AccessPointConnectionRequest dropped, no keys: {}", binaryHandlerId,
          response.cause().getMessage());
      return;
    }
    // webSocketKey is used in both branches below, while oneTimeKey and nonce go only to the key
    // server.
    final byte[] webSocketKey = response.result().body().getBinary("AccessPointWebSocketKey");
    final byte[] oneTimeKey = response.result().body().getBinary("AccessPointOneTimeKey");
    final byte[] nonce = response.result().body().getBinary("AccessPointNonce");

    eventBus.send("access.point.lookup.get.by.wsid", jsonMsg, new Handler<AsyncResult<Message<JsonObject>>>() {
      @Override
      public void handle(AsyncResult<Message<JsonObject>> response) {

        if (response.failed()) {
          logger.warn("WebSocket {}: AccessPointConnectionRequest dropped, no access point: {}", binaryHandlerId,
              response.cause().getMessage());
          return;
        }
        String sgtin = response.result().body().getString("SGTIN");

        if (logger.isDebugEnabled()) {
          logger.debug("AP {}: handling incoming AccessPointConnectionRequest", sgtin);
        }

        // send received metadata to accessPointExchangeMetadatas map
        AccessPointExchangeMetaData exchangeMetaData = new AccessPointExchangeMetaData();
        // Fixed offsets are used: nonce bytes 21 to 33 and MIC bytes 34 to 37. A frame shorter
        // than 38 bytes throws, so a 30-byte request is dropped before anything is stored or sent.
        try {
          exchangeMetaData.setMic(AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.FRAME_DATA_HAP_MIC));
          exchangeMetaData.setNonce(AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.FRAME_DATA_NONCE_HAP));
        } catch (IllegalArgumentException e) {
          logger.warn("AP {}: ignoring malformed AccessPointConnectionRequest: {}", sgtin, e.getMessage());
          return;
        }
        // Written before the branch, so it holds for both routes and replaces any earlier entry
        // for this SGTIN.
        accessPointExchangeMetadatas.put(sgtin, exchangeMetaData);

        if (logger.isDebugEnabled()) {
          logger.debug("AP {}: transfering data to KeyServer instance for key exchange", sgtin);
        }

        /*
         * Forwarding message on eventBus to KeyServer instance.
         * 
         * If there is no local key for this SGTIN in sgtinLocalKeyMap and the adapter type matches,
         * the access point is a router and the key exchange is issued via the master access point
         * configuring it. Otherwise the data is sent to the KeyServer directly. Both actions are
         * below.
         * 
         */

        if (sgtinLocalKeyMap.get(sgtin) == null && ServiceProperties.has("Adapter.{0}.Type", 1)) {

          // If no master id is mapped, or the master is not in accessPointMap, nothing is queued
          // and nothing reaches the key server, yet the watchdog event below is still sent.
          String masterId = routerToMasterAccessPointMap.get(sgtin);
          ShareableHMIPAccessPoint masterAccessPoint = masterId == null ? null : accessPointMap.get(masterId);

          if (masterAccessPoint != null) {

            TransactionManager transactionManager = masterAccessPoint.getTransactionManager();

            byte[] accessPointNonce = exchangeMetaData.getNonce();
            byte[] accessPointMIC = exchangeMetaData.getMic();

            ArrayList<Object> taskList = new ArrayList<>();
            taskList.add(new GetConnectionDataCommand(accessPointNonce, accessPointMIC, webSocketKey, sgtin));

            Transaction getConnectionData = new Transaction(taskList, TransactionPriority.AS_SOON_AS_POSSIBLE, "ROUTER_CONNECT");

            // A worker start for the master is requested only when the transaction manager accepts
            // the transaction.
            if (transactionManager.addTransaction(getConnectionData)) {
              eventBus.send("rf.out.hmip", new StartWorkerDTO(masterAccessPoint.getID()).toJson());
            }
          }

        } else {

          JsonObject keyServerObject = new JsonObject();
          keyServerObject.put("inclusion.joining.device.id", ByteArrayUtils.getBytes(sgtin));
          // These reads cannot throw here, because the same two fields were already extracted
          // successfully above.
          keyServerObject.put("inclusion.nonce.jd",
              AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.FRAME_DATA_NONCE_HAP));
          keyServerObject.put("inclusion.mic.jd",
              AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.FRAME_DATA_HAP_MIC));
          keyServerObject.put("ENC_WSK", webSocketKey);
          keyServerObject.put("inclusion.otk", oneTimeKey);
          keyServerObject.put("inclusion.nonce.ap", nonce);
          // This is the configured value from the constructor, not the connecting access point's
          // SGTIN.
          keyServerObject.put("SGTIN", sgtinCrrfdBytes);

          eventBus.send("access.point.connection.request", keyServerObject);

        }

        // Reached after either branch, including when the router branch found no master, but never
        // when extraction failed or a lookup failed.
        JsonObject updateTimestampMsg = new JsonObject();
        updateTimestampMsg.put("AccessPointId", sgtin);
        updateTimestampMsg.put("Timestamp", timestamp);
        eventBus.send("access.point.watchdog.event", updateTimestampMsg);
      }
    });
  }
}
