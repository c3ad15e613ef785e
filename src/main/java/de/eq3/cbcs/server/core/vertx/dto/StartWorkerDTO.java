package de.eq3.cbcs.server.core.vertx.dto;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;

import io.vertx.core.json.JsonObject;

/**
 * The message on "rf.out.hmip" that makes the writer start the next task of an access point's transactions.
 */
public class StartWorkerDTO {

	private String accessPointId;

	/**
	 * Creates an empty DTO, to be filled by {@link #init(JsonObject)}.
	 */
	public StartWorkerDTO() {
	}

	/**
	 * @param accessPointId
	 *            the access point whose next task is to be started
	 */
	public StartWorkerDTO(String accessPointId) {
		this.accessPointId = accessPointId;
	}

	/**
	 * Fills the DTO from its JSON form.
	 *
	 * @param json
	 *            the JSON form
	 */
	public void init(JsonObject json) {
		this.accessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_ID);
	}

	/**
	 * @return the JSON form
	 */
	public JsonObject toJson() {
		return new JsonObject().put(JSON_ELEMENT_ACCESS_POINT_ID, accessPointId);
	}

	/**
	 * @return the access point whose next task is to be started
	 */
	public String getAccessPointId() {
		return accessPointId;
	}
}
