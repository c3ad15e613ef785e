package de.eq3.cbcs.lib.remotecommadapter.vertx;

import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerOperation;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerReplyAndInclusionDataContainer;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.util.Observable;
import java.util.Observer;

/**
 * The key exchange of a connecting remote access point (WORKER_HAP_KEYSERVER), on "access.point.connection.request":
 * the connection's WebSocket key (WSK) is encrypted with its one time key (OTK) under the access point's nonce, and
 * that with this server's key ("Crrfd.Key") under the connection nonce, as the writer does with the network key of a
 * joining device; the eQ-3 key server (KeyServerOperation, with this server's SGTIN "Crrfd.SGTIN" as the access point)
 * checks the access point's MIC and encrypts the key for it. Its answer goes to the access point as the connection
 * accept (encrypted WSK, its MIC, the key server's nonce, the OTK MIC, the OTK and this server's SGTIN); a refusal
 * ends the connection.
 */
public class HAPKeyServerWorker extends AbstractVerticle implements Observer {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HAPKeyServerWorker.class);

	@Override
	public void start() {
		byte[] serverKey = ByteArrayUtils.getBytes(ServiceProperties.get("Crrfd.Key"));
		String sgtinCrrfd = HAPWebSocketManager.getCrrfdSgtin();
		vertx.eventBus().<JsonObject>consumer("access.point.connection.request", message -> {
			JsonObject body = message.body();
			byte[] sgtin = body.getBinary("inclusion.joining.device.id");
			byte[] accessPointNonce = body.getBinary("inclusion.nonce.jd");
			byte[] webSocketKey = body.getBinary("ENC_WSK");
			byte[] oneTimeKey = body.getBinary("inclusion.otk");
			byte[] nonce = body.getBinary("inclusion.nonce.ap");
			try {
				byte[] otkEncryptedKey = CbcMacAes.encryptOrDecrypt(oneTimeKey, webSocketKey, accessPointNonce);
				InclusionKeyServerRequestDTO request = new InclusionKeyServerRequestDTO(sgtinCrrfd, sgtin,
						accessPointNonce, body.getBinary("inclusion.mic.jd"),
						CbcMacAes.calculateMIC(serverKey, otkEncryptedKey, nonce),
						CbcMacAes.encryptOrDecrypt(serverKey, otkEncryptedKey, nonce),
						CbcMacAes.calculateMIC(oneTimeKey, webSocketKey, accessPointNonce), oneTimeKey, nonce,
						new byte[3], new byte[3], (byte) 0, 0, 1);
				new KeyServerOperation(vertx, this).execute(sgtinCrrfd, nonce, sgtin, accessPointNonce,
						request.getJoiningDeviceMic(), request.getEncryptedNetworkKey(), request.getNetworkKeyMic(), 0,
						request);
			} catch (InvalidParameterLengthException e) {
				logger.warn("AP {}: connection request not usable: {}", ByteArrayUtils.getHexString(sgtin), e.getMessage());
			}
		});
	}

	@Override
	public void update(Observable operation, Object arg) {
		KeyServerReplyAndInclusionDataContainer container = (KeyServerReplyAndInclusionDataContainer) arg;
		JsonObject reply = container.getKeyServerReply();
		InclusionKeyServerRequestDTO request = container.getInclusionData();
		String sgtin = ByteArrayUtils.getHexString(request.getJoiningDeviceSgtin());
		String handlerId = vertx.sharedData().<String, String>getLocalMap("access.points.connected.sgtin.handlerid")
				.get(sgtin);
		if (!container.isAccepted()) {
			logger.info("AP {}: refused by the key server: {}", sgtin, reply.getString("error"));
			HAPWebSocketManager.endConnection(vertx, sgtin, "connectionTerminateReasonKeyServerRefused");
		} else if (handlerId != null) {
			vertx.eventBus().send(handlerId, Buffer.buffer(new AccessPointFrameFactory().createAccessPointAcceptFrame(
					request.getJoiningDeviceSgtin(), ByteArrayUtils.getBytes(reply.getString("jdEncNWK")),
					ByteArrayUtils.getBytes(reply.getString("jdEncNWKMIC")),
					ByteArrayUtils.getBytes(reply.getString("nonceKS")), request.getOneTimeKeyMic(),
					request.getOneTimeKey(), ByteArrayUtils.getBytes(request.getAccessPointId()))));
		}
	}
}
