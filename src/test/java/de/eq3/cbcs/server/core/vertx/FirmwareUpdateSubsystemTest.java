/*
 * Starts a server that reads firmware images from src/test/resources/firmware and adds a device of
 * type (1, 262). It sends a load command for that type to the firmware loader, then
 * DEVICE_DO_UPDATE. It waits for update-state notifications in the order READY_FOR_UPDATE,
 * DO_UPDATE_PENDING, PERFORMING_UPDATE and UP_TO_DATE, and finally checks the firmware version
 * stored on the shared device.
 */
package de.eq3.cbcs.server.core.vertx;

import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderDeviceTypeCommandDTO;
import de.eq3.cbcs.server.local.base.StandInServer;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * With the test image (firmware 2.0.0 of the HmIP-PSM) loaded, DEVICE_DO_UPDATE sends it over
 * the air to the simulated HmIP-PSM of the radio module stand-in, which ends UP_TO_DATE with the image's version.
 */
public class FirmwareUpdateSubsystemTest {

	private static final String SGTIN = "3014F711A000000000000042";
	private static final String SWITCH = "3014F711A0000000000PSM01";

	private final TemporaryFolder folder = new TemporaryFolder();
	private final StandInServer server = new StandInServer(folder, SGTIN, "--device", "123456")
			.with("FirmwareUpdate.Path", "src/test/resources/firmware");

	@Rule
	public RuleChain rules = RuleChain.outerRule(folder).around(server);

	@Test
	public void updatesTheFirmwareOfADevice() throws Exception {
		ShareableHMIPDevice device = server.addDevice(SWITCH, "123456", 1, 262);
		// The load command names a device type, not a device. The update is requested only after
		// the device reports READY_FOR_UPDATE.
		server.vertx().eventBus().send("firmware.update.loader.command", new FirmwareLoaderDeviceTypeCommandDTO(
				FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_TYPE, new DeviceTypeMapKey(1, 262)).toJson());
		awaitUpdateState("READY_FOR_UPDATE");
		server.vertx().eventBus().send("backend.command.hmip",
				new DeviceCommandDTO(SGTIN, SWITCH, "test", 1, BackendCommandType.DEVICE_DO_UPDATE).toJson());
		awaitUpdateState("DO_UPDATE_PENDING");
		awaitUpdateState("PERFORMING_UPDATE");
		awaitUpdateState("UP_TO_DATE");
		// The test expects firmware 2.0.0, written as 0x020000, on the same shared device object
		// returned by addDevice.
		assertEquals(0x020000, device.getFirmwareVersion());
	}

	/**
	 * Blocks until a state-change notification for SWITCH carries the given update state. The test
	 * calls it once per state, in order.
	 */
	private void awaitUpdateState(String state) throws InterruptedException {
		server.await(n -> n.getInteger("notification.type") == BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED
				.getValue() && SWITCH.equals(n.getString("device.id")) && state.equals(n.getString("update.state")));
	}
}
