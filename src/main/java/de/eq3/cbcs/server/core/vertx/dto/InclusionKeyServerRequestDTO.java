package de.eq3.cbcs.server.core.vertx.dto;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_KEY;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_ADDRESS;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_FIRMWARE_VERSION;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_ROUTER_ADDRESS;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_SGTIN;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_KEY_SERVER_VERSION;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_MIC_JD;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_AP;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_JD;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NWK_MIC;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK_MIC;

import io.vertx.core.json.JsonObject;

/**
 * The request to the key server ("keyserver.out.hmip") to accept a joining device: the device's inclusion data and
 * the network key, encrypted with the one time key and then with the access point's master key. Byte arrays travel
 * as Base64 in the JSON form.
 */
public class InclusionKeyServerRequestDTO {

	private String accessPointId;
	private byte[] joiningDeviceSgtin;
	private byte[] joiningDeviceNonce;
	private byte[] joiningDeviceMic;
	private byte[] networkKeyMic;
	private byte[] encryptedNetworkKey;
	private byte[] oneTimeKeyMic;
	private byte[] oneTimeKey;
	private byte[] accessPointNonce;
	private byte[] joiningDeviceAddress;
	private byte[] joiningDeviceNewAddress;
	private byte operationMode;
	private int manufacturerFirmwareVersion;
	private int keyServerVersion;
	private byte[] joiningDeviceRouterAddress;
	private byte[] joiningDeviceKey;

	/**
	 * Creates an empty DTO, to be filled by {@link #init(JsonObject)}.
	 */
	public InclusionKeyServerRequestDTO() {
	}

	/**
	 * @param accessPointId
	 *            the access point the device joins
	 * @param joiningDeviceSgtin
	 *            the device's SGTIN
	 * @param joiningDeviceNonce
	 *            the device's nonce
	 * @param joiningDeviceMic
	 *            the device's MIC
	 * @param networkKeyMic
	 *            the MIC of the network key under the access point's master key
	 * @param encryptedNetworkKey
	 *            the network key, encrypted for the key server
	 * @param oneTimeKeyMic
	 *            the MIC of the network key under the one time key
	 * @param oneTimeKey
	 *            the access point's one time key
	 * @param accessPointNonce
	 *            the access point's nonce
	 * @param joiningDeviceAddress
	 *            the device's current address (IP source of its request)
	 * @param joiningDeviceNewAddress
	 *            the address the device gets
	 * @param operationMode
	 *            the device's operation mode
	 * @param manufacturerFirmwareVersion
	 *            the device's firmware version
	 * @param keyServerVersion
	 *            the key exchange protocol: 0 old, 1 new
	 */
	public InclusionKeyServerRequestDTO(String accessPointId, byte[] joiningDeviceSgtin, byte[] joiningDeviceNonce,
			byte[] joiningDeviceMic, byte[] networkKeyMic, byte[] encryptedNetworkKey, byte[] oneTimeKeyMic,
			byte[] oneTimeKey, byte[] accessPointNonce, byte[] joiningDeviceAddress, byte[] joiningDeviceNewAddress,
			byte operationMode, int manufacturerFirmwareVersion, int keyServerVersion) {
		this.accessPointId = accessPointId;
		this.joiningDeviceSgtin = joiningDeviceSgtin;
		this.joiningDeviceNonce = joiningDeviceNonce;
		this.joiningDeviceMic = joiningDeviceMic;
		this.networkKeyMic = networkKeyMic;
		this.encryptedNetworkKey = encryptedNetworkKey;
		this.oneTimeKeyMic = oneTimeKeyMic;
		this.oneTimeKey = oneTimeKey;
		this.accessPointNonce = accessPointNonce;
		this.joiningDeviceAddress = joiningDeviceAddress;
		this.joiningDeviceNewAddress = joiningDeviceNewAddress;
		this.operationMode = operationMode;
		this.manufacturerFirmwareVersion = manufacturerFirmwareVersion;
		this.keyServerVersion = keyServerVersion;
	}

	/**
	 * Fills the DTO from its JSON form.
	 *
	 * @param json
	 *            the JSON form
	 */
	public void init(JsonObject json) {
		accessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_ID);
		joiningDeviceSgtin = json.getBinary(JSON_ELEMENT_INCLUSION_JD_SGTIN);
		joiningDeviceNonce = json.getBinary(JSON_ELEMENT_INCLUSION_NONCE_JD);
		joiningDeviceMic = json.getBinary(JSON_ELEMENT_INCLUSION_MIC_JD);
		networkKeyMic = json.getBinary(JSON_ELEMENT_INCLUSION_NWK_MIC);
		encryptedNetworkKey = json.getBinary(JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP);
		oneTimeKeyMic = json.getBinary(JSON_ELEMENT_INCLUSION_OTK_MIC);
		oneTimeKey = json.getBinary(JSON_ELEMENT_INCLUSION_OTK);
		accessPointNonce = json.getBinary(JSON_ELEMENT_INCLUSION_NONCE_AP);
		joiningDeviceAddress = json.getBinary(JSON_ELEMENT_INCLUSION_JD_ADDRESS);
		joiningDeviceNewAddress = json.getBinary(JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS);
		operationMode = json.getInteger(JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE, 0).byteValue();
		manufacturerFirmwareVersion = json.getInteger(JSON_ELEMENT_INCLUSION_JD_FIRMWARE_VERSION, 0);
		keyServerVersion = json.getInteger(JSON_ELEMENT_INCLUSION_KEY_SERVER_VERSION, 0);
		joiningDeviceRouterAddress = json.getBinary(JSON_ELEMENT_INCLUSION_JD_ROUTER_ADDRESS);
		joiningDeviceKey = json.getBinary(JSON_ELEMENT_DEVICE_KEY);
	}

	/**
	 * @return the JSON form; absent byte arrays are left out
	 */
	public JsonObject toJson() {
		JsonObject json = new JsonObject()
				.put(JSON_ELEMENT_ACCESS_POINT_ID, accessPointId)
				.put(JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE, (int) operationMode)
				.put(JSON_ELEMENT_INCLUSION_JD_FIRMWARE_VERSION, manufacturerFirmwareVersion)
				.put(JSON_ELEMENT_INCLUSION_KEY_SERVER_VERSION, keyServerVersion);
		putBinary(json, JSON_ELEMENT_INCLUSION_JD_SGTIN, joiningDeviceSgtin);
		putBinary(json, JSON_ELEMENT_INCLUSION_NONCE_JD, joiningDeviceNonce);
		putBinary(json, JSON_ELEMENT_INCLUSION_MIC_JD, joiningDeviceMic);
		putBinary(json, JSON_ELEMENT_INCLUSION_NWK_MIC, networkKeyMic);
		putBinary(json, JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP, encryptedNetworkKey);
		putBinary(json, JSON_ELEMENT_INCLUSION_OTK_MIC, oneTimeKeyMic);
		putBinary(json, JSON_ELEMENT_INCLUSION_OTK, oneTimeKey);
		putBinary(json, JSON_ELEMENT_INCLUSION_NONCE_AP, accessPointNonce);
		putBinary(json, JSON_ELEMENT_INCLUSION_JD_ADDRESS, joiningDeviceAddress);
		putBinary(json, JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS, joiningDeviceNewAddress);
		putBinary(json, JSON_ELEMENT_INCLUSION_JD_ROUTER_ADDRESS, joiningDeviceRouterAddress);
		putBinary(json, JSON_ELEMENT_DEVICE_KEY, joiningDeviceKey);
		return json;
	}

	private static void putBinary(JsonObject json, String key, byte[] value) {
		if (value != null)
			json.put(key, value);
	}

	/** @return the access point the device joins */
	public String getAccessPointId() {
		return accessPointId;
	}

	/** @return the device's SGTIN */
	public byte[] getJoiningDeviceSgtin() {
		return joiningDeviceSgtin;
	}

	/** @return the device's nonce */
	public byte[] getJoiningDeviceNonce() {
		return joiningDeviceNonce;
	}

	/** @return the device's MIC */
	public byte[] getJoiningDeviceMic() {
		return joiningDeviceMic;
	}

	/** @return the MIC of the network key under the access point's master key */
	public byte[] getNetworkKeyMic() {
		return networkKeyMic;
	}

	/** @return the network key, encrypted for the key server */
	public byte[] getEncryptedNetworkKey() {
		return encryptedNetworkKey;
	}

	/** @return the MIC of the network key under the one time key */
	public byte[] getOneTimeKeyMic() {
		return oneTimeKeyMic;
	}

	/** @return the access point's one time key */
	public byte[] getOneTimeKey() {
		return oneTimeKey;
	}

	/** @return the access point's nonce */
	public byte[] getAccessPointNonce() {
		return accessPointNonce;
	}

	/** @return the device's current address (IP source of its request) */
	public byte[] getJoiningDeviceAddress() {
		return joiningDeviceAddress;
	}

	/** @return the address the device gets */
	public byte[] getJoiningDeviceNewAddress() {
		return joiningDeviceNewAddress;
	}

	/** @return the device's operation mode */
	public byte getOperationMode() {
		return operationMode;
	}

	/** @return the device's firmware version */
	public int getManufacturerFirmwareVersion() {
		return manufacturerFirmwareVersion;
	}

	/** @return the key exchange protocol: 0 old, 1 new */
	public int getKeyServerVersion() {
		return keyServerVersion;
	}

	/** @return the address of the router the device's request came through, or null */
	public byte[] getJoiningDeviceRouterAddress() {
		return joiningDeviceRouterAddress;
	}

	/**
	 * @param joiningDeviceRouterAddress
	 *            the address of the router the device's request came through
	 */
	public void setJoiningDeviceRouterAddress(byte[] joiningDeviceRouterAddress) {
		this.joiningDeviceRouterAddress = joiningDeviceRouterAddress;
	}

	/** @return the device's key from the white list, or null */
	public byte[] getJoiningDeviceKey() {
		return joiningDeviceKey;
	}

	/**
	 * @param joiningDeviceKey
	 *            the device's key from the white list
	 */
	public void setJoiningDeviceKey(byte[] joiningDeviceKey) {
		this.joiningDeviceKey = joiningDeviceKey;
	}
}
