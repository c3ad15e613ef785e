package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;

import io.vertx.core.Vertx;

/**
 * Writes and reads an access point: its id, radio address, LAN routing role (master id, router ids, router state),
 * blocking reset time stamp, network key exchange state, first connect time stamp, security counter offset and LAN
 * routing security counter. Its devices are not written; they are added to it when they are loaded. Data written
 * before the last three fields, or the last one, were added is read with their defaults. The routing security counter
 * is saved only every 256 counts, so it is read 256 on, to never repeat a number.
 */
public class HMIPAccessPointSerializer extends Serializer<ShareableHMIPAccessPoint> {

    private final Vertx vertx;

    /**
     * @param vertx
     *            the Vert.x instance the read access points use
     */
    public HMIPAccessPointSerializer(final Vertx vertx) {
        this.vertx = vertx;
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ShareableHMIPAccessPoint accessPoint) {
        output.writeString(accessPoint.getID());
        output.writeString(accessPoint.getAddress());
        output.writeString(accessPoint.getMasterId());
        String[] routerIds = accessPoint.getRouterIds();
        output.writeInt(routerIds == null ? -1 : routerIds.length);
        if (routerIds != null) {
            for (String routerId : routerIds) {
                output.writeString(routerId);
            }
        }
        output.writeString(accessPoint.getLanRouterState() == null ? null : accessPoint.getLanRouterState().name());
        output.writeLong(accessPoint.getBlockingResetTimeStamp());
        output.writeString(accessPoint.getNwkExchangeState() == null ? null : accessPoint.getNwkExchangeState().name());
        output.writeLong(accessPoint.getFirstConnectTimestamp());
        output.writeLong(accessPoint.getSecurityCounterOffset());
        output.writeLong(accessPoint.getRoutingSecurityCounter());
    }

    @Override
    public ShareableHMIPAccessPoint read(final Kryo kryo, final Input input, final Class<ShareableHMIPAccessPoint> type) {
        ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(vertx, input.readString());
        accessPoint.setAddress(input.readString());
        accessPoint.setMasterId(input.readString());
        int routerCount = input.readInt();
        if (routerCount >= 0) {
            String[] routerIds = new String[routerCount];
            for (int i = 0; i < routerCount; i++) {
                routerIds[i] = input.readString();
            }
            accessPoint.setRouterIds(routerIds);
        }
        String lanRouterState = input.readString();
        if (lanRouterState != null) {
            accessPoint.setLanRouterState(LanRouterState.valueOf(lanRouterState));
        }
        accessPoint.setBlockingResetTimeStamp(input.readLong());
        if (!input.eof()) {
            String nwkExchangeState = input.readString();
            if (nwkExchangeState != null) {
                accessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.valueOf(nwkExchangeState));
            }
            accessPoint.setFirstConnectTimestamp(input.readLong());
            accessPoint.setSecurityCounterOffset(input.readLong());
        }
        if (!input.eof()) {
            accessPoint.setRoutingSecurityCounter(input.readLong() + 256);
        }
        return accessPoint;
    }
}
