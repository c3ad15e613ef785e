/*
 * Runs KryoPersistenceWorker as a worker verticle that writes into a temporary folder. Each test
 * drives it with commands on "persistence.hmip" and reads every reply as a JsonObject. setUp fills
 * the shared maps the worker reads: device types from the bundled descriptions, one access point
 * AP, and one PSM device DEV whose channel 3 holds a link partner in TO_BE_CONFIGURED. It saves
 * both to disk. restartAndLoad imitates a server start: it undeploys, empties the maps, redeploys
 * and loads again, so assertions that follow it check what came back from the files. send waits
 * for each reply, so the commands of a test run strictly in order.
 */
package de.eq3.cbcs.persistence.kryo;

import static de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicedescription.IDeviceDescription;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import de.eq3.cbcs.devicedescription.devicespecification.DeviceDescriptionReader;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.IPersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.vertx.contract.Condition;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the persistence through "persistence.hmip" on a running Vert.x with the bundled HmIP-PSM description.
 */
public class KryoPersistenceWorkerTest {

    private static final String AP = "3014F711A0000000000AP001";
    private static final String DEV = "3014F711A000000000DEV001";
    private static final String PARTNER = "3014F711A000000000DEV002";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A new Vert.x instance per test, so the shared maps and event bus consumers of one test do
     * not reach the next.
     */
    private Vertx vertx;
    private String deploymentId;
    /**
     * Looked up by name from the instance's shared data; the worker is expected to read and fill
     * the maps under these same names.
     */
    private LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes;
    private LocalMap<String, ShareableHMIPAccessPoint> accessPoints;
    private LocalMap<String, ShareableHMIPDevice> devices;
    private DeviceType psm;
    private ShareableHMIPDevice device;

    @Before
    public void setUp() throws Exception {
        // Condition holds state outside the Vert.x instance, so it is reset before each test.
        // restartAndLoad waits on its "persistent.data.loaded" condition.
        Condition.reset();
        vertx = Vertx.vertx();
        deviceTypes = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
        accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        new ChannelTypeReader(null).loadChannelTypeDefinitions();
        // Each DeviceType gets its own one-element list under DeviceTypeMapKey(type). If two types
        // have equal keys, put replaces the earlier list, so the last type read wins.
        for (IDeviceDescription description : new DeviceDescriptionReader(null).loadChannelTypeDefinitions()) {
            for (DeviceType type : description.getDeviceTypeList()) {
                ShareableDeviceTypeList list = new ShareableDeviceTypeList();
                list.add(type);
                deviceTypes.put(new DeviceTypeMapKey(type), list);
            }
        }
        // The first type under (1, 262) is the PSM used by every device here. If the bundled
        // descriptions lack that key, get returns null and setUp fails with a
        // NullPointerException.
        psm = deviceTypes.get(new DeviceTypeMapKey(1, 262)).get(0);
        // Deployed before the saves below, because send blocks until the worker replies.
        deployWorker();

        // The save command names the access point only by id, so the object must already be in the
        // shared map before the command is sent.
        ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(vertx, AP);
        accessPoints.put(AP, accessPoint);
        send(new PersistenceAccessPointCommandDTO(PERSISTENCE_COMMAND_SAVE_ACESS_POINT, AP));
        device = newDevice(DEV, psm);
        // The partner starts in TO_BE_CONFIGURED, and updateLinkConfigPending makes the device
        // report a pending link configuration. The SAVE_DEVICE below writes both to the device's
        // file.
        device.getChannel(3).getLinkPartners().add(new LinkPartner(PARTNER, 1, "654321"));
        device.getChannel(3).getLinkPartners().get(0).setState(LinkState.TO_BE_CONFIGURED);
        device.updateLinkConfigPending();
        send(new PersistenceDeviceCommandDTO(PERSISTENCE_COMMAND_SAVE_DEVICE, DEV));
    }

    @After
    public void tearDown() throws Exception {
        // Closing Vert.x undeploys the worker and drops the shared maps. The wait is capped at 10
        // seconds.
        CompletableFuture<Void> closed = new CompletableFuture<>();
        vertx.close(result -> closed.complete(null));
        closed.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void savedDataIsBackAfterRestart() throws Exception {
        // Confirmed value on channel 1. The pending channel 0 value and the link data below are
        // written in separate files or entries, and all must survive the restart.
        send(new PersistenceDeviceChannelValuesCommandDTO(PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, DEV, 1,
                Collections.singletonMap("LONG_PRESS_TIME", 1.0)));
        send(pending(0, "LOCAL_RESET_DISABLED", true));
        send(link(PERSISTENCE_COMMAND_ADD_DEVICE_LINK));
        send(linkValues(PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK, 10.0));
        // The same three-byte array is passed for all five key parts, so any part read back must
        // equal it. The test checks only ENC_NWK2.
        byte[] key = { 1, 2, 3 };
        send(new PersistenceAccessPointNetworkKeyExchangeCommandDTO(PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA,
                AP, new AccessPointNetworkKeyExchangeDTO(new EncryptedNetworkKey(key, key, key, key, key))));

        restartAndLoad();

        ShareableHMIPDevice loaded = devices.get(DEV);
        // After loading, the objects are linked by identity and not only by id. The device points
        // at the loaded access point, the access point finds the device under serial "123456" (the
        // serial newDevice gives DEV), and the router map maps AP to itself.
        assertSame(accessPoints.get(AP), loaded.getAccessPoint());
        assertSame(loaded, accessPoints.get(AP).getDevice("123456"));
        assertEquals(AP, vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.router").get(AP));
        assertTrue(loaded.isDeviceConfigPending());
        assertEquals(LinkState.TO_BE_CONFIGURED, loaded.getChannel(3).getLinkPartner(PARTNER, 1).getState());
        assertEquals(1.0, send(channel(PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, 1)).getValue("LONG_PRESS_TIME"));
        assertEquals(true, send(channel(PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, 0))
                .getValue("LOCAL_RESET_DISABLED"));
        assertEquals(new JsonObject().put("LOCAL_RESET_DISABLED", true),
                send(channel(PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION, 0)));
        // The pending link entry holds only the value that was changed. The full link
        // configuration read next also carries SHORT_OFF_TIME 111600.0, a value this test never
        // sent.
        assertEquals(new JsonObject().put("SHORT_ON_TIME", 10.0),
                send(link(PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK)));
        JsonObject linkConfiguration = send(link(PERSISTENCE_COMMAND_LOAD_DEVICE_LINK));
        assertEquals(10.0, linkConfiguration.getValue("SHORT_ON_TIME"));
        assertEquals(111600.0, linkConfiguration.getValue("SHORT_OFF_TIME"));
        assertArrayEquals(key, send(new PersistenceAccessPointCommandDTO(PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA,
                AP)).getBinary(AccessPointNetworkKeyExchangeDTO.JSON_ELEMENT_ENC_NWK2));
    }

    @Test
    public void confirmedValueEqualToPendingClearsIt() throws Exception {
        // The consumer is registered before the pending save, so the notification that save
        // triggers cannot be missed.
        CompletableFuture<Boolean> notified = configPendingNotification();
        send(pending(0, "LOCAL_RESET_DISABLED", true));
        assertTrue(device.isDeviceConfigPending());
        assertTrue(notified.get(2, TimeUnit.SECONDS));

        // The confirmed value equals the pending one (LOCAL_RESET_DISABLED true), so the test
        // expects the pending entry to be removed and the device's pending flag to drop.
        send(new PersistenceDeviceChannelValuesCommandDTO(PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, DEV, 0,
                Collections.singletonMap("LOCAL_RESET_DISABLED", true)));

        assertFalse(device.isDeviceConfigPending());
        // An empty object comes back, not null, once nothing is pending on the channel.
        assertEquals(new JsonObject(), send(channel(PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION, 0)));
    }

    @Test
    public void confirmedLinkConfigurationEstablishesTheLink() throws Exception {
        // This is the live LinkPartner inside the shared device, so its state changes are visible
        // here without reloading.
        LinkPartner partner = device.getChannel(3).getLinkPartner(PARTNER, 1);
        send(link(PERSISTENCE_COMMAND_ADD_DEVICE_LINK));
        send(linkValues(PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK, 10.0));
        assertEquals(LinkState.TO_BE_CONFIGURED, partner.getState());

        // The confirmed link value 10.0 matches the pending one, so the partner moves to
        // ESTABLISHED and the device's link-pending flag clears.
        send(linkValues(PERSISTENCE_COMMAND_SAVE_DEVICE_LINK, 10.0));

        assertEquals(LinkState.ESTABLISHED, partner.getState());
        assertFalse(device.isLinkConfigPending());
        assertEquals(new JsonObject(), send(link(PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK)));
    }

    @Test
    public void pendingLinkValueSetBackToTheCurrentOneEstablishesTheLinkAndNotifies() throws Exception {
        LinkPartner partner = device.getChannel(3).getLinkPartner(PARTNER, 1);
        send(link(PERSISTENCE_COMMAND_ADD_DEVICE_LINK));
        send(linkValues(PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK, 10.0));
        assertTrue(device.isAnyConfigurationTransmissionPending());
        // Registered only after the first pending save, so the future catches the next
        // notification: the one caused by the save below.
        CompletableFuture<Boolean> notified = configPendingNotification();

        // 111600.0 is the value the link configuration already holds for SHORT_ON_TIME, so the
        // change is undone. The test expects the link to be established and a notification with
        // config.pending false. If no notification arrives within 2 s, get throws
        // TimeoutException.
        send(linkValues(PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK, 111600.0));

        assertEquals(LinkState.ESTABLISHED, partner.getState());
        assertFalse(notified.get(2, TimeUnit.SECONDS));
    }

    @Test
    public void newFileOfAnInterruptedWriteIsLoaded() throws Exception {
        send(new PersistenceDeviceChannelValuesCommandDTO(PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, DEV, 1,
                Collections.singletonMap("LONG_PRESS_TIME", 2.0)));
        // interrupted after ".dev" became ".old", before ".new" became ".dev"
        Path dir = folder.getRoot().toPath();
        // Moving the just-written file makes DEV.new the only copy holding LONG_PRESS_TIME 2.0.
        // Files are named after the device id with .dev, .new and .old endings directly in the
        // folder.
        Files.move(dir.resolve(DEV + ".dev"), dir.resolve(DEV + ".new"));
        // The .old file gets a single zero byte, so reading 2.0 back shows the load took the .new
        // file.
        Files.write(dir.resolve(DEV + ".old"), new byte[] { 0 });

        restartAndLoad();

        assertEquals(2.0, send(channel(PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, 1)).getValue("LONG_PRESS_TIME"));
    }

    @Test
    public void olderDeviceDataIsMigratedByVersion() throws Exception {
        // a type that release 3 migrates (CURRENTDETECTION_BEHAVIOR), with the PSM's channels
        DeviceType migrated = new DeviceType("HmIP-MIGRATED", 0x0120, 1, null, false, 0, 0);
        // The made-up type shares the PSM's channel description, so channels 3 and 4 exist for it.
        migrated.setDeviceDescription(psm.getDeviceDescription());
        ShareableDeviceTypeList list = new ShareableDeviceTypeList();
        list.add(migrated);
        // Registered under its own key so the loader can resolve the type of both devices when it
        // reads their files.
        deviceTypes.put(new DeviceTypeMapKey(migrated), list);
        // saved by this build: at the latest version, left alone
        newDevice("CURRENT", migrated);
        send(new PersistenceDeviceChannelValuesCommandDTO(PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, "CURRENT",
                4, Collections.singletonMap("CURRENTDETECTION_BEHAVIOR", "OLD")));
        // written before versions were kept: migrated
        PersistentDevice old = new PersistentDevice(newDevice("OLD", migrated));
        old.getConfiguration().setConfigurationValues(4, Collections.singletonMap("CURRENTDETECTION_BEHAVIOR", "OLD"));
        // Written directly with Kryo, bypassing the worker, using the same device serializer for
        // the ShareableHMIPDevice inside the PersistentDevice. The file name follows the worker's
        // <id>.dev pattern so the load picks it up.
        Kryo kryo = new Kryo();
        kryo.addDefaultSerializer(ShareableHMIPDevice.class, new HMIPDeviceSerializer(deviceTypes, accessPoints));
        try (Output output = new Output(new FileOutputStream(folder.getRoot() + "/OLD.dev"))) {
            kryo.writeClassAndObject(output, old);
        }

        restartAndLoad();

        assertEquals("OLD", send(new PersistenceDeviceChannelCommandDTO(PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION,
                "CURRENT", 4)).getValue("CURRENTDETECTION_BEHAVIOR"));
        // For the file written directly with Kryo, the test expects the value to be gone from
        // channel 4 and channel 3 to hold CURRENTDETECTION_ACTIVE.
        assertNull(send(new PersistenceDeviceChannelCommandDTO(PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, "OLD", 4))
                .getValue("CURRENTDETECTION_BEHAVIOR"));
        assertEquals("CURRENTDETECTION_ACTIVE", send(new PersistenceDeviceChannelCommandDTO(
                PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, "OLD", 3)).getValue("CURRENTDETECTION_BEHAVIOR"));
    }

    /**
     * Only registers the device in the shared map under the existing access point, or null if AP
     * is absent. Writing it to disk still needs a SAVE_DEVICE command or a direct write. DEV gets
     * serial "123456"; any other device uses its id as serial.
     */
    private ShareableHMIPDevice newDevice(String id, DeviceType type) {
        ShareableHMIPDevice newDevice = new ShareableHMIPDevice(id, (HMIPDeviceDescription) type.getDeviceDescription(),
                id.equals(DEV) ? "123456" : id, type);
        newDevice.setAccessPoint(accessPoints.get(AP));
        devices.put(id, newDevice);
        return newDevice;
    }

    /** Stops the worker, forgets the shared data and loads it with a new worker, as a server start does. */
    private void restartAndLoad() throws Exception {
        CompletableFuture<Void> undeployed = new CompletableFuture<>();
        // The old worker is fully undeployed before the maps are cleared, so it cannot act on the
        // emptied maps.
        vertx.undeploy(deploymentId, result -> undeployed.complete(null));
        undeployed.get(10, TimeUnit.SECONDS);
        accessPoints.clear();
        devices.clear();
        // Clearing the router map too means the later router assertion proves the load refilled
        // it.
        vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.router").clear();
        deployWorker();
        AtomicBoolean loaded = new AtomicBoolean();
        // Registered before the loads. The flag is checked right after the LOAD_DEVICES reply, so
        // the condition must be fulfilled by the time that reply is sent.
        Condition.whenFulfilled("persistent.data.loaded", () -> loaded.set(true));
        send(new PersistenceBaseCommandDTO(PERSISTENCE_COMMAND_LOAD_ACESS_POINTS));
        send(new PersistenceBaseCommandDTO(PERSISTENCE_COMMAND_LOAD_DEVICES));
        assertTrue(loaded.get());
    }

    /**
     * Deploys the worker with blocking allowed and with the temporary folder as its directory,
     * then stores the id needed for undeploy. If deployment fails, result() is null, and that null
     * becomes deploymentId.
     */
    private void deployWorker() throws Exception {
        CompletableFuture<String> deployed = new CompletableFuture<>();
        vertx.deployVerticle(KryoPersistenceWorker.class.getName(), new DeploymentOptions().setWorker(true)
                .setConfig(new JsonObject().put("directory", folder.getRoot().getPath())),
                result -> deployed.complete(result.result()));
        deploymentId = deployed.get(10, TimeUnit.SECONDS);
    }

    /**
     * Request-reply on "persistence.hmip". Blocking on every reply keeps the worker's handling in
     * the order the test sends, so each step sees the effect of the one before.
     */
    private JsonObject send(IPersistenceCommandDTO command) throws Exception {
        CompletableFuture<JsonObject> reply = new CompletableFuture<>();
        vertx.eventBus().<JsonObject> send("persistence.hmip", command.toJson(),
                result -> reply.complete(result.result().body()));
        return reply.get(10, TimeUnit.SECONDS);
    }

    /** @return the "config.pending" of the next DEVICE_CONFIGURATION_PENDING_CHANGED notification */
    private CompletableFuture<Boolean> configPendingNotification() {
        CompletableFuture<Boolean> configPending = new CompletableFuture<>();
        // Messages without "config.pending" are skipped. Only the first matching one counts,
        // because a completed future keeps its first value. The consumer stays registered until
        // Vert.x closes.
        vertx.eventBus().<JsonObject> consumer("backend.notification.hmip", message -> {
            if (message.body().containsKey("config.pending")) {
                configPending.complete(message.body().getBoolean("config.pending"));
            }
        });
        return configPending;
    }

    private static PersistenceDeviceChannelValuesCommandDTO pending(int channelIndex, String name, Object value) {
        return new PersistenceDeviceChannelValuesCommandDTO(PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION,
                DEV, channelIndex, Collections.singletonMap(name, value));
    }

    private static PersistenceDeviceChannelCommandDTO channel(PersistenceCommandType type, int channelIndex) {
        return new PersistenceDeviceChannelCommandDTO(type, DEV, channelIndex);
    }

    /**
     * Every link helper addresses the link from DEV channel 3 to PARTNER channel 1, the partner
     * added in setUp.
     */
    private static PersistenceDeviceLinkCommandDTO link(PersistenceCommandType type) {
        return new PersistenceDeviceLinkCommandDTO(type, DEV, 3, PARTNER, 1);
    }

    private static PersistenceDeviceLinkValuesCommandDTO linkValues(PersistenceCommandType type, double shortOnTime) {
        return new PersistenceDeviceLinkValuesCommandDTO(type, DEV, 3, PARTNER, 1,
                Collections.singletonMap("SHORT_ON_TIME", shortOnTime));
    }
}
