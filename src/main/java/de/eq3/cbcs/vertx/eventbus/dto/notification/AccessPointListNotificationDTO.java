/*
 * Carries a list of access point ids, without an access point id of its own, on top of the base
 * caller, request and type fields. Both the constructor and init keep the field non-null, so
 * toJson and callers of the getter never see null.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_IDS;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Response {@link BackendNotificationType#RESPONSE_ACCESSPOINT_LIST}: the ids of the known access points.
 */
public class AccessPointListNotificationDTO extends BaseNotificationDTO {

    /**
     * Starts empty, so the no-argument constructor followed by a JSON object without ids still
     * yields a usable list.
     */
    private List<String> accessPointIds = new ArrayList<>();

    public AccessPointListNotificationDTO() {
    }

    public AccessPointListNotificationDTO(final String callerId, final int requestId,
            final BackendNotificationType notificationType, final List<String> accessPointIds) {
        super(callerId, requestId, notificationType);
        if (accessPointIds != null) {
            // The given list is kept by reference, not copied, so later changes by the caller show
            // here.
            this.accessPointIds = accessPointIds;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void init(final JsonObject json) {
        super.init(json);
        final JsonArray ids = json.getJsonArray(JSON_ELEMENT_ACCESS_POINT_IDS);
        // The elements are not checked to be strings, which is why the unchecked warning is
        // suppressed.
        this.accessPointIds = ids != null ? ids.getList() : new ArrayList<>();
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_ACCESS_POINT_IDS, new JsonArray(this.accessPointIds));
    }

    public List<String> getAccessPointIds() {
        return this.accessPointIds;
    }
}
