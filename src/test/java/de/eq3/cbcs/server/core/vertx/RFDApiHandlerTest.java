/*
 * Starts a server whose radio module simulates two devices with serials 123456 and 654321. Each
 * test registers devices of type (1, 262) and sends commands fire-and-forget on
 * "backend.command.hmip". It then waits for notifications with server.await, usually by type and
 * request number; the numbers 1 to 14 are each used by one test only. The tests cover setting and
 * reading a value, creating and listing a link, errors for unknown ids and channels, held
 * configuration for a sleeping device, service data and routing tables, and exclusion.
 */
package de.eq3.cbcs.server.core.vertx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.local.base.StandInServer;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceExclusionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.json.JsonObject;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * Device and link commands on "backend.command.hmip" of a running server reach the
 * simulated HmIP-PSM devices of the radio module stand-in and come back as notifications.
 */
public class RFDApiHandlerTest {

	private static final String SGTIN = "3014F711A000000000000042";
	private static final String SWITCH = "3014F711A0000000000PSM01";
	private static final String KEY = "3014F711A0000000000PSM02";

	private final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Each serial here must match the second argument of an addDevice call for that device to
	 * answer.
	 */
	private final StandInServer server = new StandInServer(folder, SGTIN, "--device", "123456", "--device", "654321");

	@Rule
	public RuleChain rules = RuleChain.outerRule(folder).around(server);

	@Test
	public void setsAndGetsAValue() throws Exception {
		server.addDevice(SWITCH, "123456", 1, 262);
		send(new DeviceChannelValuesCommandDTO(SGTIN, SWITCH, 3, "test", 1, BackendCommandType.DEVICE_VALUE_SET,
				Collections.<String, Object>singletonMap("STATE", true)));
		// The status notification is matched on device and channel 3. The acknowledgement is then
		// awaited by its request number 1.
		JsonObject status = server.await(n -> n.getInteger("notification.type") == BackendNotificationType.RECEIVED_STATUS_DATA
				.getValue() && SWITCH.equals(n.getString("device.id")) && n.getInteger("channel.index") == 3);
		assertEquals(true, status.getJsonObject("values").getValue("STATE"));
		server.await(BackendNotificationType.RESPONSE_ACK.getValue(), 1);

		// The read comes back as RESPONSE_STATUS_DATA under request number 2.
		send(new DeviceChannelCommandDTO(SGTIN, SWITCH, 3, "test", 2, BackendCommandType.DEVICE_VALUE_GET));
		assertEquals(true, server.await(BackendNotificationType.RESPONSE_STATUS_DATA.getValue(), 2)
				.getJsonObject("values").getValue("STATE"));
	}

	@Test
	public void createsALinkAndListsIt() throws Exception {
		server.addDevice(SWITCH, "123456", 1, 262);
		server.addDevice(KEY, "654321", 1, 262);
		// Links KEY channel 1 to SWITCH channel 3. The two awaits below each look for a
		// RESPONSE_ACK with request number 3, one call after the other.
		send(new LinkCommandDTO(SGTIN, KEY, 1, "test", 3, BackendCommandType.LINK_CREATE, SWITCH, 3));
		server.await(BackendNotificationType.RESPONSE_ACK.getValue(), 3);
		server.await(BackendNotificationType.RESPONSE_ACK.getValue(), 3);

		send(new DeviceChannelCommandDTO(SGTIN, SWITCH, 3, "test", 4, BackendCommandType.LINKS_GET));
		// The link list of SWITCH channel 3 must name KEY channel 1 as its first entry.
		JsonObject link = server.await(BackendNotificationType.RESPONSE_LINK_LIST.getValue(), 4)
				.getJsonArray("links").getJsonObject(0);
		assertEquals(KEY, link.getString("linkpartner.id"));
		assertEquals(1, (int) link.getInteger("linkpartner.channel.index"));

		// a key channel cannot be linked to another key channel
		send(new LinkCommandDTO(SGTIN, KEY, 1, "test", 5, BackendCommandType.LINK_CREATE, SWITCH, 1));
		server.await(BackendNotificationType.INVALID_CHANNEL.getValue(), 5);
	}

	@Test
	public void answersUnknownDevicesAndChannels() throws Exception {
		server.addDevice(SWITCH, "123456", 1, 262);
		// In turn, an unknown device, an unknown channel (42) and an unknown access point each
		// produce their own error notification under their request numbers 6, 7 and 8.
		send(new DeviceChannelCommandDTO(SGTIN, "3014F711A00000000000DEAD", 3, "test", 6, BackendCommandType.DEVICE_VALUE_ASK));
		server.await(BackendNotificationType.UNKNOWN_DEVICE.getValue(), 6);
		send(new DeviceChannelCommandDTO(SGTIN, SWITCH, 42, "test", 7, BackendCommandType.DEVICE_VALUE_ASK));
		server.await(BackendNotificationType.INVALID_CHANNEL.getValue(), 7);
		send(new DeviceChannelCommandDTO("3014F711A00000000000BEEF", SWITCH, 3, "test", 8, BackendCommandType.DEVICE_VALUE_ASK));
		server.await(BackendNotificationType.UNKNOWN_ACCESS_POINT.getValue(), 8);
	}

	@Test
	public void keepsTheConfigurationOfASleepingDevicePendingUntilItIsAwake() throws Exception {
		ShareableHMIPDevice device = server.addDevice(SWITCH, "123456", 1, 262);
		// The listener mode is set before the configuration is sent, so the server holds the value
		// and answers TRANSMISSION_PENDING instead of sending it at once.
		device.setListenerMode(ListenerMode.CYCLIC_LISTENER);
		send(new DeviceChannelValuesCommandDTO(SGTIN, SWITCH, 3, "test", 9, BackendCommandType.DEVICE_CONFIG_SET,
				Collections.<String, Object>singletonMap("LOGIC_COMBINATION", 2)));
		server.await(BackendNotificationType.TRANSMISSION_PENDING.getValue(), 9);
		assertTrue(device.isAnyConfigurationTransmissionPending());

		// the device reports a status: it is awake and gets the pending configuration
		send(new DeviceChannelCommandDTO(SGTIN, SWITCH, 3, "test", 10, BackendCommandType.DEVICE_VALUE_ASK));
		// This acknowledgement carries caller id "event" rather than "test". That is how it is
		// told apart from the answer to request 10.
		server.await(n -> n.getInteger("notification.type") == BackendNotificationType.RESPONSE_ACK.getValue()
				&& "event".equals(n.getString("caller.id")));
		assertFalse(device.isAnyConfigurationTransmissionPending());
		send(new DeviceChannelCommandDTO(SGTIN, SWITCH, 3, "test", 11, BackendCommandType.DEVICE_CONFIG_ASK));
		// The value was sent as the number 2 and is read back as "LOGIC_AND".
		assertEquals("LOGIC_AND", server.await(BackendNotificationType.RESPONSE_CONFIG_DATA.getValue(), 11)
				.getJsonObject("values").getString("LOGIC_COMBINATION"));
	}

	@Test
	public void asksTheDeviceForItsServiceDataAndRoutingTable() throws Exception {
		server.addDevice(SWITCH, "123456", 1, 262);
		send(new DeviceCommandDTO(SGTIN, SWITCH, "test", 12, BackendCommandType.DEVICE_SERVICE_ASK));
		JsonObject service = server.await(BackendNotificationType.RESPONSE_SERVICE_DATA_FINISHED.getValue(), 12);
		// Only the type is checked, a Number, because the value comes from the simulated device.
		assertTrue(service.getJsonObject("values").getValue("DUTY_CYCLE_LEVEL") instanceof Number);
		server.await(BackendNotificationType.RESPONSE_ACK.getValue(), 12);

		send(new DeviceCommandDTO(SGTIN, SWITCH, "test", 13, BackendCommandType.ROUTING_TABLE_ASK));
		// The routing table is keyed by access point id. The route leads straight to the access
		// point, which is both the next hop and at distance 1.
		JsonObject route = server.await(BackendNotificationType.RESPONSE_ROUTING_TABLE.getValue(), 13)
				.getJsonObject("values").getJsonObject(SGTIN);
		assertEquals(SGTIN, route.getString("NEXT_HOP"));
		assertEquals(1, (int) route.getInteger("DISTANCE"));
	}

	@Test
	public void removesADeviceThatConfirmsItsExclusion() throws Exception {
		server.addDevice(SWITCH, "123456", 1, 262);
		// Same data/<id>.dev location the inclusion test checks. Here the file must be gone after
		// the exclusion.
		File file = new File(folder.getRoot(), "data/" + SWITCH + ".dev");
		send(new DeviceExclusionCommandDTO(SGTIN, SWITCH, "test", 14, BackendCommandType.DEVICE_EXCLUDE, true));
		server.await(n -> n.getInteger("notification.type") == BackendNotificationType.DEVICE_EXCLUDED.getValue()
				&& SWITCH.equals(n.getString("device.id")));
		server.await(BackendNotificationType.RESPONSE_ACK.getValue(), 14);
		// After exclusion the device is gone from the access point (looked up by serial), from the
		// shared device map and from disk.
		assertNull(server.accessPoint().getDevice("123456"));
		assertFalse(server.vertx().sharedData().getLocalMap("devicemanagement.hmip.devices").containsKey(SWITCH));
		assertFalse(file.exists());
	}

	/**
	 * Nothing waits for a reply. Results are seen only through server.await.
	 */
	private void send(ICommandDTO command) {
		server.vertx().eventBus().send("backend.command.hmip", command.toJson());
	}
}
