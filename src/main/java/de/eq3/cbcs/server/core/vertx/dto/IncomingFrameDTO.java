package de.eq3.cbcs.server.core.vertx.dto;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_FRAME_DATA;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_FRAME_TIMESTAMP;

import io.vertx.core.json.JsonObject;

/**
 * An HmIP frame that an access point received, on "rf.in.hmip" (to the frame handler) and "routing.in.hmip" (to the
 * LAN routing).
 */
public class IncomingFrameDTO {

	/** JSON element of the RSSI (dBm, -1 if unknown). */
	public static final String JSON_ELEMENT_FRAME_RSSI = "frame.rssi";

	private String accessPointId;
	private byte[] frameData;
	private long timestamp;
	private int rssi = -1;

	/**
	 * Creates an empty DTO, to be filled by {@link #init(Object)}.
	 */
	public IncomingFrameDTO() {
	}

	/**
	 * @param accessPointId
	 *            the access point that received the frame
	 * @param frameData
	 *            the encoded HmIP frame
	 * @param timestamp
	 *            when it was received (ms since the epoch)
	 * @param rssi
	 *            the RSSI in dBm, -1 if unknown
	 */
	public IncomingFrameDTO(String accessPointId, byte[] frameData, long timestamp, int rssi) {
		this.accessPointId = accessPointId;
		this.frameData = frameData;
		this.timestamp = timestamp;
		this.rssi = rssi;
	}

	/**
	 * Fills the DTO from its JSON form.
	 *
	 * @param jsonBody
	 *            the JSON form, a JsonObject
	 */
	public void init(Object jsonBody) {
		JsonObject json = (JsonObject) jsonBody;
		this.accessPointId = json.getString(JSON_ELEMENT_ACCESS_POINT_ID);
		this.frameData = json.getBinary(JSON_ELEMENT_FRAME_DATA);
		this.timestamp = json.getLong(JSON_ELEMENT_FRAME_TIMESTAMP, 0L);
		this.rssi = json.getInteger(JSON_ELEMENT_FRAME_RSSI, -1);
	}

	/**
	 * @return the JSON form
	 */
	public JsonObject toJson() {
		return new JsonObject().put(JSON_ELEMENT_ACCESS_POINT_ID, accessPointId).put(JSON_ELEMENT_FRAME_DATA, frameData)
				.put(JSON_ELEMENT_FRAME_TIMESTAMP, timestamp).put(JSON_ELEMENT_FRAME_RSSI, rssi);
	}

	/**
	 * @return the access point that received the frame
	 */
	public String getAccessPointId() {
		return accessPointId;
	}

	/**
	 * @return the encoded HmIP frame
	 */
	public byte[] getFrameData() {
		return frameData;
	}

	/**
	 * @return when the frame was received (ms since the epoch)
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the RSSI in dBm, -1 if unknown
	 */
	public int getRssi() {
		return rssi;
	}
}
