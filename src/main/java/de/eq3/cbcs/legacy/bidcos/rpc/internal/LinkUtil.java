package de.eq3.cbcs.legacy.bidcos.rpc.internal;

/**
 * Stores the names and descriptions of links through {@link MetadataUtil}:
 * object id "senderId:senderCh-receiverId:receiverCh", data ids NAME and
 * DESCRIPTION.
 */
public class LinkUtil {

	private static final String NAME = "NAME";
	private static final String DESCRIPTION = "DESCRIPTION";

	private LinkUtil() {
	}

	/**
	 * @return the stored name and description of the link; never null, with
	 *         "" for what is not stored
	 */
	public static LinkData getLinkInfo(String senderDeviceId, int senderCh, String receiverDeviceId, int receiverCh) {
		String objectId = getObjectId(senderDeviceId, senderCh, receiverDeviceId, receiverCh);
		Object name = MetadataUtil.getMetaData(objectId, NAME);
		Object description = MetadataUtil.getMetaData(objectId, DESCRIPTION);
		return new LinkData(name == null ? "" : name.toString(), description == null ? "" : description.toString());
	}

	/**
	 * Stores the name and description of the link.
	 */
	public static void setLinkInfo(String senderDeviceId, int senderCh, String receiverDeviceId, int receiverCh,
			String name, String description) {
		String objectId = getObjectId(senderDeviceId, senderCh, receiverDeviceId, receiverCh);
		MetadataUtil.setMetaData(objectId, NAME, name);
		MetadataUtil.setMetaData(objectId, DESCRIPTION, description);
	}

	/**
	 * Removes the stored name and description of the link, if any.
	 */
	public static void removeLinkInfo(String senderDeviceId, int senderCh, String receiverDeviceId, int receiverCh) {
		MetadataUtil.removeAllMetaData(getObjectId(senderDeviceId, senderCh, receiverDeviceId, receiverCh));
	}

	private static String getObjectId(String senderDeviceId, int senderCh, String receiverDeviceId, int receiverCh) {
		return senderDeviceId + ":" + senderCh + "-" + receiverDeviceId + ":" + receiverCh;
	}
}
