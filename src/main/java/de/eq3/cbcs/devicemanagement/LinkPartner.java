package de.eq3.cbcs.devicemanagement;

/**
 * The partner of a link of a channel: a channel of another device, or of the
 * central device (the access point). Two link partners are equal when they name
 * the same partner device and channel; the address and the state do not count.
 */
public class LinkPartner {
    /** The partner id of links to the central device (the access point). */
    public static final String CENTRAL_DEVICE_ID = "CENTRAL_DEVICE";

    private String linkPartnerID;
    private int channelIndex;
    private String address;
    private LinkState state = LinkState.ESTABLISHED;

    /**
     * For deserialisation only.
     */
    @SuppressWarnings("unused")
    private LinkPartner() {
    }

    /**
     * Creates a link partner in state {@link LinkState#ESTABLISHED}.
     *
     * @param linkPartnerID the device id of the partner, or {@value #CENTRAL_DEVICE_ID}
     * @param channelIndex  the channel index on the partner
     * @param address       the radio address of the partner as hex string
     */
    public LinkPartner(String linkPartnerID, int channelIndex, String address) {
        this.linkPartnerID = linkPartnerID;
        this.channelIndex = channelIndex;
        this.address = address;
    }

    /**
     * @return the device id of the partner, or {@value #CENTRAL_DEVICE_ID}
     */
    public String getLinkPartnerID() {
        return linkPartnerID;
    }

    /**
     * @return the channel index on the partner
     */
    public int getChannelIndex() {
        return channelIndex;
    }

    /**
     * @return the radio address of the partner as hex string; may be null
     */
    public String getAddress() {
        return address;
    }

    /**
     * @return the state of the link
     */
    public LinkState getState() {
        return state;
    }

    /**
     * @param state the new state of the link
     */
    public void setState(LinkState state) {
        this.state = state;
    }

    /**
     * @return true if the partner is the central device (the access point)
     */
    public boolean isCentralDeviceLink() {
        return CENTRAL_DEVICE_ID.equals(linkPartnerID);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LinkPartner)) {
            return false;
        }
        LinkPartner other = (LinkPartner) obj;
        return channelIndex == other.channelIndex
                && (linkPartnerID == null ? other.linkPartnerID == null : linkPartnerID.equals(other.linkPartnerID));
    }

    @Override
    public int hashCode() {
        return 31 * (linkPartnerID == null ? 0 : linkPartnerID.hashCode()) + channelIndex;
    }

    @Override
    public String toString() {
        return "LinkPartner [" + linkPartnerID + ":" + channelIndex + ", address=" + address + ", state=" + state
                + "]";
    }
}
