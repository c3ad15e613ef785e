package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;

import io.vertx.core.json.JsonObject;

/**
 * The network key exchange data of an access point: its network key as encrypted by the radio coprocessor. Kept in
 * the access point's ".apkx" file as the JSON of this DTO; without a key the JSON is empty.
 */
public class AccessPointNetworkKeyExchangeDTO {

    public static final String JSON_ELEMENT_OTK = "otk";
    public static final String JSON_ELEMENT_MIC_NWK = "mic.nwk";
    public static final String JSON_ELEMENT_NONCE_NWK2 = "nonce.nwk2";
    public static final String JSON_ELEMENT_ENC_NWK2 = "enc.nwk2";
    public static final String JSON_ELEMENT_MIC_NWK2 = "mic.nwk2";

    private EncryptedNetworkKey encryptedNetworkKey;

    public AccessPointNetworkKeyExchangeDTO() {
    }

    public AccessPointNetworkKeyExchangeDTO(final EncryptedNetworkKey encryptedNetworkKey) {
        this.encryptedNetworkKey = encryptedNetworkKey;
    }

    /**
     * Fills this DTO from its JSON form.
     *
     * @param json
     *            the JSON made by {@link #toJson()}
     */
    public void init(final JsonObject json) {
        if (json != null && json.containsKey(JSON_ELEMENT_ENC_NWK2)) {
            this.encryptedNetworkKey = new EncryptedNetworkKey(json.getBinary(JSON_ELEMENT_OTK),
                    json.getBinary(JSON_ELEMENT_MIC_NWK), json.getBinary(JSON_ELEMENT_NONCE_NWK2),
                    json.getBinary(JSON_ELEMENT_ENC_NWK2), json.getBinary(JSON_ELEMENT_MIC_NWK2));
        } else {
            this.encryptedNetworkKey = null;
        }
    }

    public JsonObject toJson() {
        final JsonObject json = new JsonObject();
        if (this.encryptedNetworkKey != null) {
            json.put(JSON_ELEMENT_OTK, this.encryptedNetworkKey.getOtk())
                    .put(JSON_ELEMENT_MIC_NWK, this.encryptedNetworkKey.getMicNwk())
                    .put(JSON_ELEMENT_NONCE_NWK2, this.encryptedNetworkKey.getNonceNwk2())
                    .put(JSON_ELEMENT_ENC_NWK2, this.encryptedNetworkKey.getEncNwk2())
                    .put(JSON_ELEMENT_MIC_NWK2, this.encryptedNetworkKey.getMicNwk2());
        }
        return json;
    }

    /**
     * @return the encrypted network key, null if there is none
     */
    public EncryptedNetworkKey getEncryptedNetworkKey() {
        return this.encryptedNetworkKey;
    }
}
