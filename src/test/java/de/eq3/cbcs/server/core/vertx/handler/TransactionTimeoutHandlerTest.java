/*
 * Drives a TransactionTimeoutHandler on a bare Vert.x with no server, recording the writer start
 * messages on "rf.out.hmip" and the notifications on "backend.notification.hmip". In the first
 * test the handler is fired by hand through handle(0L). Each of the first four firings clears the
 * command's sent flag, leaves the command as the next task and starts the writer again. The fifth
 * fails the transaction with a RESPONSE_NAK that carries its caller, request and access point ids,
 * and starts the writer for the next transaction. A later firing of the same timer must not touch
 * a newer transaction. The second test deploys the real HMIPWriterWorker with a device persistence
 * task that nothing answers and expects the transaction's NAK.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.DevicePersistenceCommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.HMIPWriterWorker;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The timer of a running transaction task, fired on a running Vert.x; "rf.out.hmip" (the writer) is only listened to,
 * but for the writer's persistence task.
 */
public class TransactionTimeoutHandlerTest {

	private static final String AP = "3014F711A0000000000AP001";

	/**
	 * JUnit creates a new instance for each test method, so every test gets its own Vert.x and its
	 * own event bus consumers.
	 */
	private final Vertx vertx = Vertx.vertx();

	@After
	public void tearDown() {
		// Closing Vert.x removes the consumers and the deployed writer, so nothing carries over
		// into the next test.
		vertx.close();
	}

	@Test
	public void aTaskThatStillTimesOutAfterFourRetriesFailsItsTransaction() throws Exception {
		ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(vertx, AP);
		BlockingQueue<JsonObject> writerStarts = new LinkedBlockingQueue<JsonObject>();
		BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<JsonObject>();
		// No writer is deployed in this test, so each start message is only queued for writerStart
		// to read.
		vertx.eventBus().<JsonObject>consumer("rf.out.hmip", message -> writerStarts.add(message.body()));
		vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> notifications.add(message.body()));

		SendFrameCommand command = new SendFrameCommand(HomeMaticIPFrameFactory.createStausRequestFrame(
				new byte[] { 1, 2, 3 }, new byte[] { 4, 5, 6 }, false, (byte) 7, 1), ListenerMode.PERMANENT_LISTENER);
		TransactionManager manager = accessPoint.getTransactionManager();
		manager.addTransaction(new Transaction(new ArrayList<Object>(Collections.singletonList(command)),
				TransactionPriority.PERMANENT_LISTENER, "backend", 77, null));
		// The handler only acts while its command is the manager's next task, so this must hold
		// before the timer is fired.
		assertSame(command, manager.getNextTask());
		TransactionTimeoutHandler timeout = new TransactionTimeoutHandler(accessPoint, vertx, command);

		for (int retry = 1; retry <= 4; retry++) {
			// The flag is set before every firing, so the assertFalse below proves that this
			// firing cleared it and did not just find it already false.
			command.setCoproSendSucessfull(true);
			timeout.handle(0L);
			assertEquals("writer started for retry " + retry, AP, writerStart(writerStarts));
			assertFalse("the frame is to be sent anew", command.isCoproSendSucessfull());
			assertSame(command, manager.getNextTask());
		}

		// The fifth firing, after four retries, gives up on the task.
		timeout.handle(0L);
		AccessPointNotificationDTO nak = new AccessPointNotificationDTO();
		// poll waits up to 5 s for the NAK.
		nak.init(notifications.poll(5, TimeUnit.SECONDS));
		assertEquals(BackendNotificationType.RESPONSE_NAK, nak.getNotificationType());
		assertEquals(77, nak.getRequestId());
		assertEquals("backend", nak.getCallerId());
		assertEquals(AP, nak.getAccessPointId());
		// Even with no transaction left, the handler starts the writer once more for the access
		// point.
		assertEquals("writer started for the next transaction", AP, writerStart(writerStarts));

		// A second transaction, with request id 78 and a plain string as its only task, becomes
		// the next task.
		manager.addTransaction(new Transaction(new ArrayList<Object>(Collections.singletonList("next task")),
				TransactionPriority.PERMANENT_LISTENER, "backend", 78, null));
		assertEquals("next task", manager.getNextTask());
		timeout.handle(0L); // the failed task's timer, firing late, leaves the next transaction alone
		// 300 ms gives any start message from the late firing time to arrive; null means none was
		// sent.
		assertNull(writerStarts.poll(300, TimeUnit.MILLISECONDS));
		assertEquals(0, notifications.size());
	}

	@Test
	public void aDeviceThatCannotBePersistedFailsItsTransaction() throws Exception {
		ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(vertx, AP);
		// The writer worker looks the access point up in this shared map by its id, so the point
		// must be entered before the start message below.
		vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put(AP, accessPoint);
		BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<JsonObject>();
		vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> notifications.add(message.body()));
		accessPoint.getTransactionManager().addTransaction(new Transaction(new ArrayList<Object>(Collections.singletonList(
				new DevicePersistenceCommand(new JsonObject().put("device.id", "3014F711A0000000000DEV01").getMap()))),
				TransactionPriority.PERMANENT_LISTENER, "backend", 79, null));
		CompletableFuture<String> deployed = new CompletableFuture<String>();
		// The test blocks for up to 5 s until the deployment completes, so the start message
		// cannot reach the address before the worker is listening.
		vertx.deployVerticle(new HMIPWriterWorker(), done -> deployed.complete(done.result()));
		deployed.get(5, TimeUnit.SECONDS);

		vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(AP).toJson()); // no persistence worker answers
		AccessPointNotificationDTO nak = new AccessPointNotificationDTO();
		nak.init(notifications.poll(5, TimeUnit.SECONDS));
		assertEquals(BackendNotificationType.RESPONSE_NAK, nak.getNotificationType());
		// The NAK belongs to request 79, the persistence transaction.
		assertEquals(79, nak.getRequestId());
	}

	/**
	 * Reads the next "rf.out.hmip" message, waiting up to 5 s, and returns the access point id it
	 * names.
	 */
	private static String writerStart(BlockingQueue<JsonObject> writerStarts) throws InterruptedException {
		StartWorkerDTO start = new StartWorkerDTO();
		start.init(writerStarts.poll(5, TimeUnit.SECONDS));
		return start.getAccessPointId();
	}
}
