package de.eq3.cbcs.server.core.vertx.dto.ts;

import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_LINK_PARTNER_CHANNEL_INDEX;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_LINK_PARTNER_ID;

import io.vertx.core.json.JsonObject;

/**
 * A command to the transaction subsystem about the link of a device channel to a partner (a device or
 * "CENTRAL_DEVICE") and its channel, e.g. to read the link's configuration.
 */
public class TransactionSubsystemDynamicLinkCommandDTO extends TransactionSubsystemDynamicCommandDTO {

	private String linkPartnerDeviceId;
	private int linkPartnerChannelIndex;

	/**
	 * Creates an empty DTO, to be filled by {@link #init(JsonObject)}.
	 */
	public TransactionSubsystemDynamicLinkCommandDTO() {
	}

	/**
	 * @param accessPointId
	 *            the access point of the device
	 * @param deviceId
	 *            the device
	 * @param commandType
	 *            the command
	 * @param callerId
	 *            the caller that gets the answer
	 * @param requestId
	 *            the caller's request
	 * @param channelIndex
	 *            the channel
	 * @param linkPartnerDeviceId
	 *            the link partner
	 * @param linkPartnerChannelIndex
	 *            the link partner's channel
	 */
	public TransactionSubsystemDynamicLinkCommandDTO(String accessPointId, String deviceId,
			TransactionSubsystemCommandType commandType, String callerId, int requestId, int channelIndex,
			String linkPartnerDeviceId, int linkPartnerChannelIndex) {
		super(accessPointId, deviceId, commandType, callerId, requestId, channelIndex);
		this.linkPartnerDeviceId = linkPartnerDeviceId;
		this.linkPartnerChannelIndex = linkPartnerChannelIndex;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		linkPartnerDeviceId = json.getString(JSON_ELEMENT_LINK_PARTNER_ID);
		linkPartnerChannelIndex = json.getInteger(JSON_ELEMENT_LINK_PARTNER_CHANNEL_INDEX, 0);
	}

	@Override
	public JsonObject toJson() {
		return super.toJson()
				.put(JSON_ELEMENT_LINK_PARTNER_ID, linkPartnerDeviceId)
				.put(JSON_ELEMENT_LINK_PARTNER_CHANNEL_INDEX, linkPartnerChannelIndex);
	}

	/** @return the link partner */
	public String getLinkPartnerDeviceId() {
		return linkPartnerDeviceId;
	}

	/** @return the link partner's channel */
	public int getLinkPartnerChannelIndex() {
		return linkPartnerChannelIndex;
	}
}
