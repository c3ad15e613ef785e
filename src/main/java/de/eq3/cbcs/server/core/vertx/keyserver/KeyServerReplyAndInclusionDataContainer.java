package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;

import io.vertx.core.json.JsonObject;

/**
 * What a {@link KeyServerOperation} hands its observers: the key server's reply and the request it answers.
 */
public class KeyServerReplyAndInclusionDataContainer {

	private final JsonObject keyServerReply;
	private final InclusionKeyServerRequestDTO inclusionData;

	/**
	 * @param keyServerReply
	 *            the key server's reply: "jdEncNWK", "jdEncNWKMIC" and "nonceKS" (hex) if it accepts, else "error"
	 * @param inclusionData
	 *            the request
	 */
	public KeyServerReplyAndInclusionDataContainer(JsonObject keyServerReply, InclusionKeyServerRequestDTO inclusionData) {
		this.keyServerReply = keyServerReply;
		this.inclusionData = inclusionData;
	}

	/** @return the key server's reply */
	public JsonObject getKeyServerReply() {
		return keyServerReply;
	}

	/** @return true if the key server sent the encrypted network key, its MIC and its nonce */
	public boolean isAccepted() {
		return keyServerReply.getString("jdEncNWK") != null && keyServerReply.getString("jdEncNWKMIC") != null
				&& keyServerReply.getString("nonceKS") != null;
	}

	/** @return the request */
	public InclusionKeyServerRequestDTO getInclusionData() {
		return inclusionData;
	}
}
