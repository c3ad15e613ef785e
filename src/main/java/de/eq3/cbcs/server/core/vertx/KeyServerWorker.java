/*
 * Relays inclusion requests from the event bus to the key server and returns the verdict on a
 * second queue. Start registers a consumer that rebuilds each request from JSON and runs a fresh
 * KeyServerOperation, handing it this worker as the observer. Update then unpacks a container
 * holding the key server's reply, the original request and the accepted flag. It turns these into
 * a response DTO.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerResponseDTO;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerOperation;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerReplyAndInclusionDataContainer;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;

import java.util.Observable;
import java.util.Observer;

/**
 * The key server worker (CoreVerticleIdentifier.WORKER_RFD_KEYSERVER): takes the writer's inclusion requests on
 * "keyserver.out.hmip", asks the key server through a {@link KeyServerOperation} and answers on "keyserver.in.hmip"
 * with an {@link InclusionKeyServerResponseDTO}, accepted if the key server sent the encrypted network key, its MIC
 * and its nonce.
 */
public class KeyServerWorker extends AbstractVerticle implements Observer {

	/** The access point master key (AES-128) shared by the writer and the key server. */
	public static final byte[] DUMMY_AP_MASTER_KEY = new byte[] {
		(byte) 0x9E, (byte) 0x75, (byte) 0x05, (byte) 0x72,
		(byte) 0xF6, (byte) 0x01, (byte) 0xFD, (byte) 0x7D,
		(byte) 0x44, (byte) 0xAD, (byte) 0x06, (byte) 0xF1,
		(byte) 0xDC, (byte) 0x03, (byte) 0x51, (byte) 0xB7
	};

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(KeyServerWorker.class);

	@Override
	public void start() throws Exception {
		super.start();
		vertx.eventBus().<JsonObject>consumer(EventBusObjectIdentifier.QUEUE_KEYSERVER_REQUEST_HMIP, message -> {
			InclusionKeyServerRequestDTO request = new InclusionKeyServerRequestDTO();
			request.init(message.body());
			// A new operation per message, so concurrent inclusions share no operation state; the
			// whole request is passed as the last argument as well as field by field.
			new KeyServerOperation(vertx, this).execute(request.getAccessPointId(), request.getAccessPointNonce(),
					request.getJoiningDeviceSgtin(), request.getJoiningDeviceNonce(), request.getJoiningDeviceMic(),
					request.getEncryptedNetworkKey(), request.getNetworkKeyMic(),
					request.getManufacturerFirmwareVersion(), request);
		});
	}

	@Override
	public void update(Observable operation, Object arg) {
		// Any other argument type fails here with a ClassCastException.
		KeyServerReplyAndInclusionDataContainer container = (KeyServerReplyAndInclusionDataContainer) arg;
		JsonObject reply = container.getKeyServerReply();
		InclusionKeyServerRequestDTO request = container.getInclusionData();
		boolean accepted = container.isAccepted();
		if (!accepted) {
			// Logs null for the reason if the reply has no "error" field.
			logger.info("AP {}: key server refused device {}: {}", request.getAccessPointId(),
					ByteArrayUtils.getHexString(request.getJoiningDeviceSgtin()), reply.getString("error"));
		}
		// On acceptance the three reply strings are converted to bytes. On refusal the nulls are
		// simply left out of the response JSON by its constructor.
		InclusionKeyServerResponseDTO response = accepted
				? new InclusionKeyServerResponseDTO(request, true, ByteArrayUtils.getBytes(reply.getString("nonceKS")),
						ByteArrayUtils.getBytes(reply.getString("jdEncNWK")),
						ByteArrayUtils.getBytes(reply.getString("jdEncNWKMIC")))
				: new InclusionKeyServerResponseDTO(request, false, null, null, null);
		// Point-to-point send: only one consumer of the response queue receives each response.
		vertx.eventBus().send(EventBusObjectIdentifier.QUEUE_KEYSERVER_RESPONSE_HMIP, response.toJson());
	}
}
