package de.eq3.cbcs.server.local.base.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicCommandDTO;
import de.eq3.cbcs.server.local.base.StandInServer;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * The server from the sample properties runs the radio module stand-in
 * ({@link StandInServer}) as its local access point, and transactions (queued directly and
 * through the transaction subsystem) on a simulated HmIP-PSM behind it.
 */
public class AdapterInitializationTest {

	private static final String SGTIN = "3014F711A000000000000042";
	private static final String DEVICE_ADDRESS = "123456";
	private static final String DEVICE_ID = "3014F711A0000000000PSM0F";

	private final TemporaryFolder folder = new TemporaryFolder();
	private final StandInServer server = new StandInServer(folder, SGTIN, "--device", DEVICE_ADDRESS);

	@Rule
	public RuleChain rules = RuleChain.outerRule(folder).around(server);

	@Test
	public void runsTransactionsThroughTheRadioModule() throws Exception {
		Vertx vertx = server.vertx();
		ShareableHMIPAccessPoint accessPoint = server.accessPoint();
		assertNotNull("access point of the module's SGTIN", accessPoint);
		assertEquals("HMIP_TRX_App", accessPoint.getIdentifyString());
		// The map is keyed by SGTIN.
		assertNotNull(vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter").get(SGTIN));
		// The access point's data file is named after its SGTIN, with the suffix ".ap", inside the
		// "data" folder set as Persistence.Home.
		assertTrue(new File(folder.getRoot(), "data/" + SGTIN + ".ap").exists());

		// inclusion is another job: the device is entered directly
		ShareableHMIPDevice device = server.addDevice(DEVICE_ID, DEVICE_ADDRESS, 1, 262);

		// Request 42 reads channel 3 before any change, so STATE starts out false.
		run(vertx, accessPoint, TransactionTaskFactory.createRequestStatusTransaction(device, accessPoint, "test", 42, 3));
		assertEquals(false, awaitStatus().getJsonObject("values").getValue("STATE"));
		awaitAck(42);

		// Sets STATE to true on channel 3; the status that follows must already show the new
		// value.
		run(vertx, accessPoint, TransactionTaskFactory.createDirectExecutionTransaction(device, accessPoint, (byte) 3,
				Collections.<String, Object>singletonMap("STATE", true), "test", 43, null));
		assertEquals(true, awaitStatus().getJsonObject("values").getValue("STATE"));
		awaitAck(43);

		// A fresh read, request 44, shows the switch was kept and not only echoed.
		run(vertx, accessPoint, TransactionTaskFactory.createRequestStatusTransaction(device, accessPoint, "test", 44, 3));
		assertEquals(true, awaitStatus().getJsonObject("values").getValue("STATE"));
		awaitAck(44);

		// This read goes through the transaction subsystem instead of run, so it is addressed by
		// SGTIN and device id and not by access point object.
		vertx.eventBus().send("transaction.subsystem", new TransactionSubsystemDynamicCommandDTO(SGTIN, DEVICE_ID,
				TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_START_CONFIG, "test", 45, 3).toJson());
		JsonObject configuration = server.await(BackendNotificationType.RESPONSE_CONFIG_DATA.getValue(), 45);
		assertEquals("LOGIC_OR", configuration.getJsonObject("values").getString("LOGIC_COMBINATION"));
		awaitAck(45);
	}

	/**
	 * The writer is only started when addTransaction returns true; otherwise no start message is
	 * sent.
	 */
	private static void run(Vertx vertx, ShareableHMIPAccessPoint accessPoint, Transaction transaction) {
		if (accessPoint.getTransactionManager().addTransaction(transaction)) {
			vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
		}
	}

	/**
	 * Matches a status notification by type, device id and channel 3. It must be awaited before
	 * the ack, since await discards whatever it skips.
	 */
	private JsonObject awaitStatus() throws InterruptedException {
		return server.await(n -> n.getInteger("notification.type") == BackendNotificationType.RECEIVED_STATUS_DATA.getValue()
				&& DEVICE_ID.equals(n.getString("device.id")) && n.getInteger("channel.index") == 3);
	}

	/**
	 * Also checks the caller id "test", so only an ack for this test's request is accepted.
	 */
	private void awaitAck(int requestId) throws InterruptedException {
		server.await(n -> n.getInteger("notification.type") == BackendNotificationType.RESPONSE_ACK.getValue()
				&& n.getInteger("request.id") == requestId && "test".equals(n.getString("caller.id")));
	}
}
