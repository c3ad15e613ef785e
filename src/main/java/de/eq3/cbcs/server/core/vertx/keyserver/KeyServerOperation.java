package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.json.JsonObject;

import java.util.Observable;
import java.util.Observer;

/**
 * One request to the eQ-3 key server (the "FrontendServer", at the URL of the property "KeyServer.Url"): an HTTP POST
 * of the inclusion data as JSON with the byte arrays in hex ("apId", "apNonce", "jdSgtin", "jdNonce", "jdMic",
 * "encNWK", "nwkMIC", "fwVersion", "ksVersion" and, from the white list, "jdKey"). The key server answers with
 * "jdEncNWK", "jdEncNWKMIC" and "nonceKS" if it accepts the device, else with an "error". The observer gets a
 * {@link KeyServerReplyAndInclusionDataContainer}; a key server that cannot be reached counts as a refusal.
 */
public class KeyServerOperation extends Observable {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(KeyServerOperation.class);

	private final Vertx vertx;

	/**
	 * @param vertx
	 *            the Vert.x to send the request with
	 * @param observer
	 *            gets the reply
	 */
	public KeyServerOperation(Vertx vertx, Observer observer) {
		this.vertx = vertx;
		addObserver(observer);
	}

	/**
	 * Sends the request; the reply goes to the observer.
	 */
	public void execute(String accessPointId, byte[] accessPointNonce, byte[] joiningDeviceSgtin,
			byte[] joiningDeviceNonce, byte[] joiningDeviceMic, byte[] encryptedNetworkKey, byte[] networkKeyMic,
			int manufacturerFirmwareVersion, InclusionKeyServerRequestDTO inclusionData) {
		JsonObject request = new JsonObject().put("apId", accessPointId)
				.put("apNonce", ByteArrayUtils.getHexString(accessPointNonce))
				.put("jdSgtin", ByteArrayUtils.getHexString(joiningDeviceSgtin))
				.put("jdNonce", ByteArrayUtils.getHexString(joiningDeviceNonce))
				.put("jdMic", ByteArrayUtils.getHexString(joiningDeviceMic))
				.put("encNWK", ByteArrayUtils.getHexString(encryptedNetworkKey))
				.put("nwkMIC", ByteArrayUtils.getHexString(networkKeyMic))
				.put("fwVersion", manufacturerFirmwareVersion)
				.put("ksVersion", inclusionData.getKeyServerVersion());
		if (inclusionData.getJoiningDeviceKey() != null) {
			request.put("jdKey", ByteArrayUtils.getHexString(inclusionData.getJoiningDeviceKey()));
		}
		String url = ServiceProperties.get("KeyServer.Url");
		HttpClient client = vertx.createHttpClient();
		try {
			client.postAbs(url, response -> response.bodyHandler(body -> {
				client.close();
				JsonObject reply;
				try {
					reply = body.toJsonObject();
				} catch (RuntimeException e) {
					reply = new JsonObject().put("error", "HTTP " + response.statusCode());
				}
				done(reply, inclusionData);
			})).exceptionHandler(e -> {
				client.close();
				done(new JsonObject().put("error", String.valueOf(e.getMessage())), inclusionData);
			}).putHeader("Content-Type", "application/json").end(request.encode());
		} catch (RuntimeException e) {
			client.close();
			done(new JsonObject().put("error", "invalid KeyServer.Url '" + url + "'"), inclusionData);
		}
	}

	private void done(JsonObject reply, InclusionKeyServerRequestDTO inclusionData) {
		logger.debug("Key server reply for {}: {}", ByteArrayUtils.getHexString(inclusionData.getJoiningDeviceSgtin()),
				reply);
		setChanged();
		notifyObservers(new KeyServerReplyAndInclusionDataContainer(reply, inclusionData));
	}
}
