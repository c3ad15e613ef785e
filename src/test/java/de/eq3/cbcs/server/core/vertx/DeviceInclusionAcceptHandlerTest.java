/*
 * Runs inclusion end to end. The server's radio module has DEVICE as a device asking to be
 * included, and a key server runs with the hex form of KeyServerWorker.DUMMY_AP_MASTER_KEY. One
 * test sends INCLUSION_ALL and expects DEVICE_INCLUDED, an INCLUDED device in the shared map, and
 * a data/<id>.dev file. Another sends INCLUSION_ONE_WITH_KEY with a 16-byte key and expects
 * DEVICE_INCLUSION_REJECTED, no whitelist entry and an empty device map. A third calls
 * getNewSecurityCounterOfDevice directly.
 */
package de.eq3.cbcs.server.core.vertx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.server.local.base.StandInKeyServer;
import de.eq3.cbcs.server.local.base.StandInServer;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceInclusionWithKeyCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.json.JsonObject;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * Inclusion through the key server: the radio module stand-in's including device asks, the key server stand-in
 * answers.
 */
public class DeviceInclusionAcceptHandlerTest {

	private static final String SGTIN = "3014F711A000000000000042";
	private static final String DEVICE = "3014F711A0000000000ABC12";

	private final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Built from the same constant that KeyServerWorker defines, so both sides use one master key.
	 */
	private final StandInKeyServer keyServer = new StandInKeyServer(
			ByteArrayUtils.getHexString(KeyServerWorker.DUMMY_AP_MASTER_KEY));
	private final StandInServer server = new StandInServer(folder, SGTIN, "--including-device", DEVICE)
			.with("KeyServer.Url", keyServer.url());

	/**
	 * Folder, then key server, then server, because the server's configuration carries
	 * keyServer.url().
	 */
	@Rule
	public RuleChain rules = RuleChain.outerRule(folder).around(keyServer).around(server);

	@Test
	public void includesTheAskingDeviceAndPersistsIt() throws Exception {
		server.vertx().eventBus().send("backend.command.hmip",
				new AccessPointCommandDTO(SGTIN, "test", 1, BackendCommandType.INCLUSION_ALL).toJson());
		JsonObject included = server.await(n -> n.getInteger("notification.type") == BackendNotificationType.DEVICE_INCLUDED
				.getValue());
		assertEquals(DEVICE, included.getJsonArray("device.ids").getString(0));
		// The included device is also expected in the shared device map, already in state
		// INCLUDED.
		IDevice device = (IDevice) server.vertx().sharedData().getLocalMap("devicemanagement.hmip.devices").get(DEVICE);
		assertEquals(InclusionState.INCLUDED, device.getInclusionState());
		File file = new File(folder.getRoot(), "data/" + DEVICE + ".dev");
		// The file can appear after the notification, so the test polls up to 50 times at 100 ms
		// intervals, about 5 s, before failing.
		for (int i = 0; i < 50 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(file.exists());
	}

	@Test
	public void aRefusalRejectsAndExcludesTheDevice() throws Exception {
		server.vertx().eventBus().send("backend.command.hmip", new DeviceInclusionWithKeyCommandDTO(SGTIN, DEVICE,
				"test", 2, BackendCommandType.INCLUSION_ONE_WITH_KEY, new byte[16]).toJson());
		server.await(n -> n.getInteger("notification.type") == BackendNotificationType.DEVICE_INCLUSION_REJECTED
				.getValue() && DEVICE.equals(n.getString("device.id")));
		// The whitelist entry for the device is gone once the rejection notification has been
		// seen.
		assertNull(server.accessPoint().getInclusionDataFromWhiteList(DEVICE));
		// The access point may drop the device only after the notification, so the test polls up
		// to about 5 s for an empty device map.
		for (int i = 0; i < 50 && !server.accessPoint().getDeviceMap().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(server.accessPoint().getDeviceMap().isEmpty());
	}

	@Test
	public void theSecurityCounterGrowsWithTimeAndByAtLeastOneHundred() {
		HMIPDevice device = new HMIPDevice(DEVICE, new HMIPDeviceDescription(Collections.emptyList(), Collections.emptyList(), 1, "PSM",
				"PSM", null, null, null), "123456", null);
		// No counter has been set, and the first inclusion was 300000 ms (300 s) ago. The test
		// accepts any result from 1001 to 1099.
		device.setFirstInclusionTimestamp(System.currentTimeMillis() - 300_000);
		int counter = DeviceInclusionAcceptHandler.getNewSecurityCounterOfDevice(device);
		assertTrue(counter >= 1001 && counter < 1100);
		// With a stored counter of 5000, the result must be exactly 5100.
		device.setSecurityCounter(5000);
		assertEquals(5100, DeviceInclusionAcceptHandler.getNewSecurityCounterOfDevice(device));
	}
}
