package de.eq3.cbcs.devicemanagement;

import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A HmIP access point: its identity and radio address, its devices (by radio
 * address), its role in a LAN routing group, and the queue of transactions that
 * its writer runs.
 */
public class HMIPAccessPoint implements IAccessPoint {
    private final String accessPointID;
    private final TransactionManager transactionManager;
    private final ConcurrentHashMap<String, HMIPDevice> deviceMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, InclusionMetadata> inclusionWhiteList = new ConcurrentHashMap<>();
    private volatile boolean inclusionModeAll;
    private final IVersionInformation versionInformation = new VersionInformation();
    private final AtomicInteger applicationSequenceNumber = new AtomicInteger(new SecureRandom().nextInt(256));
    private String address;
    private String masterId;
    private String[] routerIds;
    private LanRouterState lanRouterState = LanRouterState.PRIMARY;
    private byte firstConnectionAfterReset;
    private volatile boolean connected;
    private volatile String identifyString;
    private volatile AccessPointNetworkKeyExchangeState nwkExchangeState = AccessPointNetworkKeyExchangeState.BACKUP_NEEDED;
    private volatile long firstConnectTimestamp;
    private volatile long securityCounterOffset;
    private final AtomicLong routingSecurityCounter = new AtomicLong();

    /**
     * Creates an access point without devices, as primary access point.
     *
     * @param accessPointID the access point id (SGTIN)
     */
    public HMIPAccessPoint(String accessPointID) {
        this.accessPointID = accessPointID;
        this.transactionManager = new TransactionManager();
    }

    @Override
    public String getID() {
        return accessPointID;
    }

    @Override
    public String getAddress() {
        return address;
    }

    /**
     * @param address the 3-byte radio address as hex string
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @return the firmware versions the access point reported, never null
     */
    public IVersionInformation getVersionInformation() {
        return versionInformation;
    }

    /**
     * @return the identify string of the access point's radio module, null if not yet known
     */
    public String getIdentifyString() {
        return identifyString;
    }

    /**
     * @param identifyString the identify string of the access point's radio module
     */
    public void setIdentifyString(String identifyString) {
        this.identifyString = identifyString;
    }

    /**
     * @return the transaction queue of this access point
     */
    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * Gives the application sequence number for the next frame sent through this
     * access point; each call counts one up (modulo 256).
     *
     * @return the sequence number
     */
    public byte getApplicationSequenceNumber() {
        return (byte) applicationSequenceNumber.incrementAndGet();
    }

    @Override
    public ConcurrentHashMap<String, HMIPDevice> getDeviceMap() {
        return deviceMap;
    }

    @Override
    public IDevice getDevice(String address) {
        if (address == null) {
            return null;
        }
        return deviceMap.get(address);
    }

    /**
     * Adds the device under its radio address and makes this access point the
     * device's one.
     *
     * @param device the device, a {@link HMIPDevice}
     * @throws IllegalArgumentException if the device is no {@link HMIPDevice}
     */
    @Override
    public void addDevice(IDevice device) {
        if (!(device instanceof HMIPDevice)) {
            throw new IllegalArgumentException("Not a HmIP device: " + device);
        }
        if (device.getAccessPoint() != this) {
            device.setAccessPoint(this);
        }
        deviceMap.put(device.getAddress(), (HMIPDevice) device);
    }

    @Override
    public InclusionMetadata getInclusionDataFromWhiteList(String sgtin) {
        return sgtin == null ? null : inclusionWhiteList.get(sgtin);
    }

    /**
     * Puts a device on the inclusion white list, e.g. with the key it is to be included with.
     *
     * @param sgtin    the device's SGTIN as hex string
     * @param metadata what is known about the device
     */
    public void addToInclusionWhiteList(String sgtin, InclusionMetadata metadata) {
        inclusionWhiteList.put(sgtin, metadata);
    }

    /**
     * @param sgtin the device's SGTIN as hex string, taken off the inclusion white list
     */
    public void removeFromInclusionWhiteList(String sgtin) {
        inclusionWhiteList.remove(sgtin);
    }

    /**
     * @return true if the access point is connected
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * @param connected true if the access point is connected
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * @return true if the access point reported at its last connect that it had
     *         been reset
     */
    public boolean wasFirstConnectAfterReset() {
        return firstConnectionAfterReset != 0;
    }

    /**
     * @param firstConnectionAfterReset the flag the access point reported at its
     *                                  connect; not 0 means it had been reset
     */
    public void setFirstConnectionAfterReset(byte firstConnectionAfterReset) {
        this.firstConnectionAfterReset = firstConnectionAfterReset;
    }

    /**
     * @return where the backup of the coprocessor's encrypted network key stands; BACKUP_NEEDED for a new access point
     */
    public AccessPointNetworkKeyExchangeState getNwkExchangeState() {
        return nwkExchangeState;
    }

    /**
     * @param nwkExchangeState where the backup of the coprocessor's encrypted network key stands
     */
    public void setNwkExchangeState(AccessPointNetworkKeyExchangeState nwkExchangeState) {
        this.nwkExchangeState = nwkExchangeState;
    }

    /**
     * @return the time of the first connect of the access point (ms since the epoch), the base of its security counter
     */
    public long getFirstConnectTimestamp() {
        return firstConnectTimestamp;
    }

    /**
     * @param firstConnectTimestamp the time of the first connect of the access point (ms since the epoch)
     */
    public void setFirstConnectTimestamp(long firstConnectTimestamp) {
        this.firstConnectTimestamp = firstConnectTimestamp;
    }

    /**
     * @return what is added to the security counter computed from the first connect time
     */
    public long getSecurityCounterOffset() {
        return securityCounterOffset;
    }

    /**
     * @param securityCounterOffset what is added to the security counter computed from the first connect time
     */
    public void setSecurityCounterOffset(long securityCounterOffset) {
        this.securityCounterOffset = securityCounterOffset;
    }

    /**
     * Counts the LAN routing security counter on; the access point is saved every 256 counts.
     *
     * @return the next router security number of the frames this access point sends to its LAN routers
     */
    public long getNextRoutingSecurityCounter() {
        return routingSecurityCounter.incrementAndGet();
    }

    /**
     * @return the router security number last given
     */
    public long getRoutingSecurityCounter() {
        return routingSecurityCounter.get();
    }

    /**
     * @param routingSecurityCounter the router security number last given
     */
    public void setRoutingSecurityCounter(long routingSecurityCounter) {
        this.routingSecurityCounter.set(routingSecurityCounter);
    }

    /**
     * @return true if any device may be included now, not only those on the white list
     */
    public boolean isInclusionModeAll() {
        return inclusionModeAll;
    }

    /**
     * @param inclusionModeAll true if any device may be included now
     */
    public void setInclusionModeAll(boolean inclusionModeAll) {
        this.inclusionModeAll = inclusionModeAll;
    }

    /**
     * Ends the inclusion mode: no device may be included any more.
     */
    public void clearInclusionWhiteList() {
        inclusionWhiteList.clear();
        inclusionModeAll = false;
    }

    /**
     * @return true if this access point is a router of a primary access point
     */
    public boolean hasMaster() {
        return masterId != null && !masterId.isEmpty();
    }

    /**
     * @return the id of the primary access point this one routes for; null or
     *         empty if it has none
     */
    public String getMasterId() {
        return masterId;
    }

    /**
     * @param masterId the id of the primary access point, null or empty for none
     */
    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    /**
     * @return the ids of the routers of this (primary) access point; may be null
     */
    public String[] getRouterIds() {
        return routerIds;
    }

    /**
     * @param routerIds the ids of the routers of this (primary) access point
     */
    public void setRouterIds(String[] routerIds) {
        this.routerIds = routerIds;
    }

    /**
     * @return the role and state in a LAN routing group
     */
    public LanRouterState getLanRouterState() {
        return lanRouterState;
    }

    /**
     * @param lanRouterState the role and state in a LAN routing group
     */
    public void setLanRouterState(LanRouterState lanRouterState) {
        this.lanRouterState = lanRouterState;
    }

    @Override
    public String toString() {
        return "@HomeMaticIPAccessPoint " + accessPointID + " : " + address + " | " + lanRouterState + " | devices "
                + deviceMap.size();
    }
}
