/*
 * Pairs the master access point, which is the inherited id, with a router access point id written
 * under accesspoint.id.router. The argument constructor fixes the type to ACCESSPOINT_ROUTER_INIT.
 * The no-arg constructor plus init rebuilds the object from received JSON in super-first order.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID_ROUTER;

import io.vertx.core.json.JsonObject;

/**
 * Command {@link BackendCommandType#ACCESSPOINT_ROUTER_INIT}: the access point (the master) shares its network key
 * with a router access point.
 */
public class AccessPointRouterCommandDTO extends AccessPointCommandDTO {

    private String routerAccessPointId;

    public AccessPointRouterCommandDTO() {
    }

    public AccessPointRouterCommandDTO(final String accessPointId, final String callerId, final int requestId,
            final String routerAccessPointId) {
        // The master's id goes up the chain while the router id stays here, so the two never share
        // a key.
        super(accessPointId, callerId, requestId, BackendCommandType.ACCESSPOINT_ROUTER_INIT);
        this.routerAccessPointId = routerAccessPointId;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // Null when the key is absent. No further check is made.
        this.routerAccessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_ID_ROUTER);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_ACCESS_POINT_ID_ROUTER, this.routerAccessPointId);
    }

    public String getRouterAccessPointId() {
        return this.routerAccessPointId;
    }
}
