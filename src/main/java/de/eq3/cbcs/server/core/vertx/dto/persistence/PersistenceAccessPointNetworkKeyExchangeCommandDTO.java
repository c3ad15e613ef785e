/*
 * Wraps an access point's network key exchange data in a persistence command. The data is nested
 * as its own JSON object under "network.key.exchange", beside the command type and access point id
 * that the superclasses write. The nested DTO is never null: it starts empty, the constructor
 * keeps that default when given null, and init replaces it with a fresh one.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * Persistence command {@link PersistenceCommandType#PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA}: stores the
 * network key exchange data of an access point.
 */
public class PersistenceAccessPointNetworkKeyExchangeCommandDTO extends PersistenceAccessPointCommandDTO {

    /** The JSON element holding the network key exchange data. */
    public static final String JSON_ELEMENT_NETWORK_KEY_EXCHANGE = "network.key.exchange";

    private AccessPointNetworkKeyExchangeDTO networkKeyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();

    public PersistenceAccessPointNetworkKeyExchangeCommandDTO() {
    }

    public PersistenceAccessPointNetworkKeyExchangeCommandDTO(final PersistenceCommandType commandType,
            final String accessPointId, final AccessPointNetworkKeyExchangeDTO networkKeyExchangeDTO) {
        super(commandType, accessPointId);
        // Keeping the empty default on null lets toJson call networkKeyExchangeDTO.toJson()
        // without a check.
        if (networkKeyExchangeDTO != null) {
            this.networkKeyExchangeDTO = networkKeyExchangeDTO;
        }
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // Reset before decoding, so a missing nested element gives an empty DTO instead of data
        // left over from an earlier init.
        this.networkKeyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
        final JsonObject keyExchangeJson = json.getJsonObject(JSON_ELEMENT_NETWORK_KEY_EXCHANGE);
        if (keyExchangeJson != null) {
            this.networkKeyExchangeDTO.init(keyExchangeJson);
        }
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_NETWORK_KEY_EXCHANGE, this.networkKeyExchangeDTO.toJson());
    }

    public AccessPointNetworkKeyExchangeDTO getNetworkKeyExchangeDTO() {
        return this.networkKeyExchangeDTO;
    }
}
