/*
 * Holds whether new firmware exists for an access point, plus the pack version. Both move to and
 * from the same flat JSON object as the inherited access point and base fields. Each direction
 * calls the parent first, so the whole object is read or built in one pass down the chain.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_NEW_VERSION_AVAILABLE;
import static de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier.JSON_ELEMENT_PACK_VERSION;

import io.vertx.core.json.JsonObject;

/**
 * Notification {@link BackendNotificationType#ACCESS_POINT_FIRMWARE_INFORMATION}: whether a new firmware is available
 * for the access point, and its pack version.
 */
public class AccessPointFirmwareInformationNotificationDTO extends AccessPointNotificationDTO {

    private boolean newVersionAvailable;
    private String packVersion;

    public AccessPointFirmwareInformationNotificationDTO() {
    }

    public AccessPointFirmwareInformationNotificationDTO(final String accessPointId, final String callerId,
            final int requestId, final BackendNotificationType notificationType, final boolean newVersionAvailable,
            final String packVersion) {
        super(accessPointId, callerId, requestId, notificationType);
        this.newVersionAvailable = newVersionAvailable;
        this.packVersion = packVersion;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // An absent flag reads as false, so a notification without it says that no update is
        // available.
        this.newVersionAvailable = json.getBoolean(JSON_ELEMENT_NEW_VERSION_AVAILABLE, false);
        // This is null when the element is absent. toJson then writes the key with a null value
        // rather than leaving it out.
        this.packVersion = json.getString(JSON_ELEMENT_PACK_VERSION);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson()
                .put(JSON_ELEMENT_NEW_VERSION_AVAILABLE, this.newVersionAvailable)
                .put(JSON_ELEMENT_PACK_VERSION, this.packVersion);
    }

    public boolean isNewVersionAvailable() {
        return this.newVersionAvailable;
    }

    public String getPackVersion() {
        return this.packVersion;
    }
}
