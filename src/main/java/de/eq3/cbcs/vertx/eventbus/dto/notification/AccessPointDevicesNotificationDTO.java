/*
 * Adds a list of device id strings under device.ids to an access point notification. One class
 * serves several notification types, which the caller picks. The list is never null here: it
 * starts empty, the constructor keeps the empty list when given null, and init substitutes a new
 * empty list when the key is missing.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_IDS;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A notification naming devices of an access point: the device list, or the devices that were included, re-included
 * or are ready for an update.
 */
public class AccessPointDevicesNotificationDTO extends AccessPointNotificationDTO {

    private List<String> deviceIds = new ArrayList<>();

    public AccessPointDevicesNotificationDTO() {
    }

    public AccessPointDevicesNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final List<String> deviceIds) {
        super(accessPointId, callerId, requestId, notificationType);
        // A non-null list is stored as given, and getDeviceIds returns that same list object.
        if (deviceIds != null) {
            this.deviceIds = deviceIds;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void init(final JsonObject json) {
        super.init(json);
        final JsonArray ids = json.getJsonArray(JSON_ELEMENT_DEVICE_IDS);
        // The list from the JSON array is cast without checks, so its entries are assumed to be
        // strings.
        this.deviceIds = ids != null ? ids.getList() : new ArrayList<>();
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(JSON_ELEMENT_DEVICE_IDS, new JsonArray(this.deviceIds));
    }

    public List<String> getDeviceIds() {
        return this.deviceIds;
    }
}
