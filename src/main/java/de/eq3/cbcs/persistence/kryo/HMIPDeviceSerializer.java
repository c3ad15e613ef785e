/*
 * Turns a device into a fixed sequence of strings, ints, bytes, booleans and longs and back again,
 * so read must consume values in exactly the order write produces them: the stream carries no
 * field names, only the channel and link partner counts. Reading first collects the constructor
 * arguments, then resolves the device type and access point through the two shared maps, builds
 * the device and applies the remaining fields by setter. Enums are stored by name and restored
 * with valueOf, so renaming a constant makes older data unreadable. Channels are stored by
 * position only, each as a link partner count followed by those partners.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import io.vertx.core.shareddata.LocalMap;

import java.util.List;

/**
 * Writes and reads a device: its identity, device type (manufacturer code and type id), radio and firmware state,
 * pending flags and the link partners of its channels. On reading, the device description comes from the device
 * type map and the access point is the instance in the access point map; a device whose type or access point is
 * unknown cannot be read (KryoException).
 */
public class HMIPDeviceSerializer extends Serializer<ShareableHMIPDevice> {

    /**
     * The key is manufacturer code plus type id; one entry can hold several types that differ by
     * firmware range.
     */
    private final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap;
    /**
     * Must already hold the access points when devices are read, otherwise read throws for every
     * device that names one.
     */
    private final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

    /**
     * @param deviceTypesMap
     *            the device types by manufacturer code and type id
     * @param accessPointMap
     *            the access points by id
     */
    public HMIPDeviceSerializer(final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap,
                    final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap) {
        this.deviceTypesMap = deviceTypesMap;
        this.accessPointMap = accessPointMap;
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ShareableHMIPDevice device) {
        output.writeString(device.getID());
        output.writeString(device.getAddress());
        // Null when the device has no access point; read then throws for that record, so only
        // devices with an access point can be restored.
        output.writeString(device.getAccessPoint() == null ? null : device.getAccessPoint().getID());
        output.writeInt(device.getDeviceType().getManufacturerCode());
        output.writeInt(device.getDeviceType().getId());
        output.writeInt(device.getFirmwareVersion());
        output.writeInt(device.getSecurityCounter());
        // getTelegramCounter() counts up: undo that
        byte telegramCounter = (byte) (device.getTelegramCounter() - 1);
        // Stores the decremented value back on the live device, so every write lowers its counter
        // by one; the byte cast wraps, e.g. a counter of 0 is written as -1.
        device.setTelegramCounter(telegramCounter);
        output.writeByte(telegramCounter);
        // The inclusion listener mode comes before the plain one because read needs it as a
        // constructor argument; the plain mode follows and is applied later by setter.
        output.writeString(device.getInclusionListenerMode().name());
        output.writeString(device.getListenerMode().name());
        output.writeInt(device.getAvailableFirmwareVersion());
        output.writeInt(device.getDeliveringFirmwareVersion());
        output.writeString(device.getUpdateState().name());
        output.writeByte(device.getUpdateID());
        output.writeInt(device.getOtauErrorCount());
        output.writeBoolean(device.isDeviceConfigPending());
        output.writeBoolean(device.isLinkConfigPending());
        output.writeBoolean(device.isFirmwareUpdatePending());
        output.writeLong(device.getFirstInclusionTimestamp());
        output.writeString(device.getInclusionState().name());
        List<IChannel> channels = device.getChannelList();
        // Every channel is written, even one with no partners (count 0), because read matches
        // channels only by their position in this list.
        output.writeInt(channels.size());
        for (IChannel channel : channels) {
            List<LinkPartner> linkPartners = channel.getLinkPartners();
            output.writeInt(linkPartners.size());
            for (LinkPartner linkPartner : linkPartners) {
                output.writeString(linkPartner.getLinkPartnerID());
                output.writeInt(linkPartner.getChannelIndex());
                output.writeString(linkPartner.getAddress());
                output.writeString(linkPartner.getState().name());
            }
        }
    }

    @Override
    public ShareableHMIPDevice read(final Kryo kryo, final Input input, final Class<ShareableHMIPDevice> type) {
        String id = input.readString();
        String address = input.readString();
        String accessPointId = input.readString();
        int manufacturerCode = input.readInt();
        int typeId = input.readInt();
        int firmwareVersion = input.readInt();
        int securityCounter = input.readInt();
        byte telegramCounter = input.readByte();
        // This is the inclusion listener mode written first, passed to the constructor as its
        // receive modes; the other listener mode is read after construction.
        ListenerMode rxModes = ListenerMode.valueOf(input.readString());

        // The stored firmware version chooses among the types of one key, e.g. a list with two
        // firmware ranges yields the one whose range covers this version.
        DeviceType deviceType = findDeviceType(manufacturerCode, typeId, firmwareVersion);
        if (deviceType == null) {
            // Throwing here abandons the record before any of its later fields are consumed.
            throw new KryoException("Device " + id + ": unknown device type " + manufacturerCode + ":" + typeId);
        }
        ShareableHMIPAccessPoint accessPoint = accessPointId == null ? null : accessPointMap.get(accessPointId);
        if (accessPoint == null) {
            throw new KryoException("Device " + id + ": unknown access point " + accessPointId);
        }
        ShareableHMIPDevice device = new ShareableHMIPDevice(id, (HMIPDeviceDescription) deviceType
                        .getDeviceDescription(), address, firmwareVersion, securityCounter, telegramCounter, rxModes,
                        deviceType);
        device.setAccessPoint(accessPoint);
        device.setListenerMode(ListenerMode.valueOf(input.readString()));
        device.setAvailableFirmwareVersion(input.readInt());
        device.setDeliveringFirmwareVersion(input.readInt());
        device.setUpdateState(HMIPDeviceFirmwareUpdateState.valueOf(input.readString()));
        device.setUpdateID(input.readByte());
        device.setOtauErrorCount(input.readInt());
        device.setDeviceConfigPending(input.readBoolean());
        device.setLinkConfigPending(input.readBoolean());
        device.setFirmwareUpdatePending(input.readBoolean());
        device.setFirstInclusionTimestamp(input.readLong());
        device.setInclusionState(InclusionState.valueOf(input.readString()));
        int channelCount = input.readInt();
        for (int channelIndex = 0; channelIndex < channelCount; channelIndex++) {
            // Can be null when the stored channel count exceeds the device's channels; the
            // partners are still read so the stream stays aligned, but they are dropped.
            IChannel channel = device.getChannel(channelIndex);
            int linkPartnerCount = input.readInt();
            for (int i = 0; i < linkPartnerCount; i++) {
                // Java evaluates arguments left to right, so id, channel index and address are
                // read in the order write put them.
                LinkPartner linkPartner = new LinkPartner(input.readString(), input.readInt(), input.readString());
                linkPartner.setState(LinkState.valueOf(input.readString()));
                if (channel != null) {
                    channel.getLinkPartners().add(linkPartner);
                }
            }
        }
        return device;
    }

    /**
     * @return the device type of that key whose firmware range holds the firmware version, else the first one of
     *         that key; null if the key is unknown
     */
    private DeviceType findDeviceType(final int manufacturerCode, final int typeId, final int firmwareVersion) {
        // A new key is built for each lookup, so the map only finds an entry if DeviceTypeMapKey
        // compares by value.
        ShareableDeviceTypeList deviceTypes = deviceTypesMap.get(new DeviceTypeMapKey(manufacturerCode, typeId));
        return deviceTypes == null ? null : deviceTypes.getForFirmwareVersion(firmwareVersion);
    }
}
