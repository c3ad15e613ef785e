package de.eq3.cbcs.server.core.vertx.dto;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ACCEPTED;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_JD;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_ADDRESS;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_ROUTER_ADDRESS;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_SGTIN;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_KEY_MODE_LOCAL;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_KS;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NWK_MIC;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK_MIC;

import io.vertx.core.json.JsonObject;

/**
 * The key server's answer to an {@link InclusionKeyServerRequestDTO} ("keyserver.in.hmip"): whether the joining
 * device is accepted, and then the network key as the key server encrypted it for the device, with its MIC and the
 * key server's nonce, besides the request's device data. Byte arrays travel as Base64 in the JSON form.
 */
public class InclusionKeyServerResponseDTO {

	private JsonObject json = new JsonObject();

	/**
	 * Creates an empty DTO, to be filled by {@link #init(JsonObject)}.
	 */
	public InclusionKeyServerResponseDTO() {
	}

	/**
	 * @param request
	 *            the request that is answered
	 * @param accepted
	 *            true if the key server accepts the device
	 * @param keyServerNonce
	 *            the key server's nonce, null if refused
	 * @param encryptedNetworkKey
	 *            the network key encrypted for the device, null if refused
	 * @param networkKeyMic
	 *            the MIC of the encrypted network key, null if refused
	 */
	public InclusionKeyServerResponseDTO(InclusionKeyServerRequestDTO request, boolean accepted, byte[] keyServerNonce,
			byte[] encryptedNetworkKey, byte[] networkKeyMic) {
		json.put(JSON_ELEMENT_ACCESS_POINT_ID, request.getAccessPointId())
				.put(JSON_ELEMENT_INCLUSION_ACCEPTED, accepted)
				.put(JSON_ELEMENT_INCLUSION_KEY_MODE_LOCAL, request.getJoiningDeviceKey() != null)
				.put(JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE, (int) request.getOperationMode());
		byte[][] values = { request.getJoiningDeviceSgtin(), request.getJoiningDeviceAddress(),
				request.getJoiningDeviceNewAddress(), request.getJoiningDeviceRouterAddress(),
				request.getOneTimeKeyMic(), request.getOneTimeKey(), keyServerNonce, encryptedNetworkKey, networkKeyMic };
		String[] keys = { JSON_ELEMENT_INCLUSION_JD_SGTIN, JSON_ELEMENT_INCLUSION_JD_ADDRESS,
				JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS, JSON_ELEMENT_INCLUSION_JD_ROUTER_ADDRESS,
				JSON_ELEMENT_INCLUSION_OTK_MIC, JSON_ELEMENT_INCLUSION_OTK, JSON_ELEMENT_INCLUSION_NONCE_KS,
				JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_JD, JSON_ELEMENT_INCLUSION_NWK_MIC };
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) {
				json.put(keys[i], values[i]);
			}
		}
	}

	/**
	 * Fills the DTO from its JSON form.
	 *
	 * @param json
	 *            the JSON form
	 */
	public void init(JsonObject json) {
		this.json = json;
	}

	/** @return the JSON form */
	public JsonObject toJson() {
		return json;
	}

	/** @return the access point the device joins */
	public String getAccessPointId() {
		return json.getString(JSON_ELEMENT_ACCESS_POINT_ID);
	}

	/** @return true if the key server accepts the device */
	public boolean isAccepted() {
		return json.getBoolean(JSON_ELEMENT_INCLUSION_ACCEPTED, false);
	}

	/** @return true if the network key is encrypted with the device's local key (from the white list) */
	public boolean isLocalKeyMode() {
		return json.getBoolean(JSON_ELEMENT_INCLUSION_KEY_MODE_LOCAL, false);
	}

	/** @return the device's operation mode */
	public byte getOperationMode() {
		return json.getInteger(JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE, 0).byteValue();
	}

	/** @return the device's SGTIN */
	public byte[] getJoiningDeviceSgtin() {
		return json.getBinary(JSON_ELEMENT_INCLUSION_JD_SGTIN);
	}

	/** @return the device's temporary address */
	public byte[] getJoiningDeviceAddress() {
		return json.getBinary(JSON_ELEMENT_INCLUSION_JD_ADDRESS);
	}

	/** @return the address the device gets */
	public byte[] getJoiningDeviceNewAddress() {
		return json.getBinary(JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS);
	}

	/** @return the router the device's request came through, or null */
	public byte[] getJoiningDeviceRouterAddress() {
		return json.getBinary(JSON_ELEMENT_INCLUSION_JD_ROUTER_ADDRESS);
	}

	/** @return the MIC of the network key under the one time key */
	public byte[] getOneTimeKeyMic() {
		return json.getBinary(JSON_ELEMENT_INCLUSION_OTK_MIC);
	}

	/** @return the access point's one time key */
	public byte[] getOneTimeKey() {
		return json.getBinary(JSON_ELEMENT_INCLUSION_OTK);
	}

	/** @return the key server's nonce */
	public byte[] getKeyServerNonce() {
		return json.getBinary(JSON_ELEMENT_INCLUSION_NONCE_KS);
	}

	/** @return the network key as the key server encrypted it for the device */
	public byte[] getJoiningDeviceEncryptedNetworkKey() {
		return json.getBinary(JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_JD);
	}

	/** @return the MIC of the encrypted network key */
	public byte[] getNetworkKeyMic() {
		return json.getBinary(JSON_ELEMENT_INCLUSION_NWK_MIC);
	}
}
