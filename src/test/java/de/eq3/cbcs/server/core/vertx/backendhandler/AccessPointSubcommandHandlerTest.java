package de.eq3.cbcs.server.core.vertx.backendhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.server.local.base.StandInServer;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointBlackListCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * The access point commands behind the API handler, on a running server with the radio module stand-in.
 */
public class AccessPointSubcommandHandlerTest {

	private static final String SGTIN = "3014F711A000000000000042";

	private final TemporaryFolder folder = new TemporaryFolder();
	private final StandInServer server = new StandInServer(folder, SGTIN, "--device", "123456");

	/**
	 * The chain makes the folder rule run first, so the folder exists before the server fixture
	 * creates its module directory and data folder in it, and it is removed only after the server
	 * has stopped.
	 */
	@Rule
	public RuleChain rules = RuleChain.outerRule(folder).around(server);

	@Test
	public void asksTheModuleForItsDutyCycle() throws Exception {
		send(new AccessPointCommandDTO(SGTIN, "test", 1, BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE));
		// await throws away every notification that does not match, so the awaits must follow the
		// order in which the notifications arrive. The duty cycle event is expected before the
		// acknowledgement of request 1.
		int dutyCycle = server.await(BackendNotificationType.DUTY_CYCLE_EVENT.getValue(), 1).getInteger("duty.cycle");
		// The duty cycle is only checked to lie in the range 0 to 100, both ends included.
		assertTrue(dutyCycle >= 0 && dutyCycle <= 100);
		server.await(BackendNotificationType.RESPONSE_ACK.getValue(), 1);
	}

	@Test
	public void blacklistsAnAccessPointAndLiftsIt() throws Exception {
		AccessPointBlackListCommandDTO add = new AccessPointBlackListCommandDTO(SGTIN, "test", 2);
		add.setReasonParameter("7");
		send(add);
		server.await(BackendNotificationType.RESPONSE_ACK.getValue(), 2);
		// The blacklist is a Vert.x local map keyed by access point id, read after the ack so the
		// handler has already written it.
		assertTrue(server.vertx().sharedData().getLocalMap(AccessPointSubcommandHandler.BLACKLIST).keySet().contains(SGTIN));

		send(new AccessPointCommandDTO(SGTIN, "test", 3, BackendCommandType.ACCESSPOINT_BLACKLIST_REMOVE));
		server.await(BackendNotificationType.RESPONSE_ACK.getValue(), 3);
		// Removing the entry is answered with an ack for request 3, after which the key must be
		// gone from the same map.
		assertFalse(server.vertx().sharedData().getLocalMap(AccessPointSubcommandHandler.BLACKLIST).keySet().contains(SGTIN));
	}

	@Test
	public void listsTheDevicesOfTheAccessPointByTheirIds() throws Exception {
		// Manufacturer code 1 and device type id 262 must be present in the server's device type
		// map, or addDevice fails on a null lookup.
		server.addDevice("3014F711A0000000000PSM01", "123456", 1, 262);
		send(new AccessPointCommandDTO(SGTIN, "test", 4, BackendCommandType.LIST_DEVICES));
		assertEquals("3014F711A0000000000PSM01", server.await(BackendNotificationType.RESPONSE_DEVICE_LIST.getValue(), 4)
				.getJsonArray("device.ids").getString(0));
		// An SGTIN the server has no access point for is answered with UNKNOWN_ACCESS_POINT for
		// request 5, not with a device list.
		send(new AccessPointCommandDTO("3014F711A00000000000BEEF", "test", 5, BackendCommandType.LIST_DEVICES));
		server.await(BackendNotificationType.UNKNOWN_ACCESS_POINT.getValue(), 5);
	}

	private void send(ICommandDTO command) {
		// The command is sent with no reply handler, so every answer is only seen as a
		// notification collected by the fixture.
		server.vertx().eventBus().send("backend.command.hmip", command.toJson());
	}
}
