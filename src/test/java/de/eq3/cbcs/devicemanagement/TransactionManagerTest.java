/*
 * Tests the TransactionManager of an access point by driving it by hand: addTransaction queues
 * work, getNextTask hands out one task at a time, taskFinishedSuccessfully and finishTransaction
 * close a task and its transaction, and retryTask repeats the current task. The tests expect
 * addTransaction to return true only when the writer has to be started, so the return value shows
 * when the queue goes from idle to busy. The cases cover priority order, the per-task retry limit,
 * and how an AS_SOON_AS_POSSIBLE transaction interrupts a running SendFrameCommand depending on
 * whether its frame has already been sent.
 */
package de.eq3.cbcs.devicemanagement;

import static de.eq3.cbcs.devicemanagement.TransactionPriority.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.framehandling.HMIPApplicationFrameDuplicationChecker;

import io.vertx.core.Vertx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The transaction queue of an access point, with the access point as its {@link ITransactionManagerUtil}.
 */
public class TransactionManagerTest {

	private Vertx vertx;
	private TransactionManager manager;

	@Before
	public void setUp() {
		// Each test gets its own Vertx and access point, so it starts with an empty manager whose
		// writer is not running.
		vertx = Vertx.vertx();
		manager = new ShareableHMIPAccessPoint(vertx, "3014F711A0000000000AP001").getTransactionManager();
	}

	@After
	public void tearDown() {
		// Closing Vertx releases its threads between tests.
		vertx.close();
	}

	@Test
	public void mostUrgentTransactionFirstThenInOrderOfArrival() {
		// ids that straddle a multiple of 16 put the later one in an earlier bucket of the manager's hash map, so
		// the order of arrival has to come from the transaction ids
		Transaction event1;
		// With a 16-bucket HashMap, for instance, ids 47 and 48 land in buckets 15 and 0, so
		// iterating the map would yield event 2 before event 1.
		do {
			event1 = transaction(EVENT_LISTENER, "event 1");
		} while (event1.getTransactionID() % 16 != 15);
		Transaction event2 = transaction(EVENT_LISTENER, "event 2");

		// No task is taken until all five transactions are queued, so background, added first,
		// still competes with the others and comes out last.
		assertTrue("the first transaction starts the writer", manager.addTransaction(transaction(BACKGROUND, "background")));
		// event 2 is queued before event 1, yet event 1 is expected first: among equal priorities
		// the earlier-created transaction, with the lower id, wins.
		assertFalse(manager.addTransaction(event2));
		assertFalse(manager.addTransaction(event1));
		assertFalse(manager.addTransaction(transaction(PERMANENT_LISTENER, "permanent")));
		assertFalse(manager.addTransaction(transaction(AS_SOON_AS_POSSIBLE, "urgent")));

		List<Object> order = new ArrayList<Object>();
		// Each task is marked successful and its transaction finished before the next is
		// requested; the loop ends when getNextTask returns null.
		for (Object task = manager.getNextTask(); task != null; task = manager.getNextTask()) {
			order.add(task);
			assertTrue(manager.taskFinishedSuccessfully());
			manager.finishTransaction();
		}
		// The expected order is AS_SOON_AS_POSSIBLE, then PERMANENT_LISTENER, then EVENT_LISTENER
		// in order of id, then BACKGROUND.
		assertEquals(Arrays.asList("urgent", "permanent", "event 1", "event 2", "background"), order);
		assertTrue(manager.isIdle());
		assertTrue("the writer has stopped, so the next transaction starts it again",
				manager.addTransaction(transaction(BACKGROUND, "later")));
	}

	@Test
	public void aTaskIsRetriedAtMostFourTimes() {
		Transaction transaction = transaction(PERMANENT_LISTENER, "task 1", "task 2");
		int id = transaction.getTransactionID();
		manager.addTransaction(transaction);
		assertEquals("task 1", manager.getNextTask());
		// After task 1 is retried and handed out again, taskFinishedSuccessfully is expected to
		// return false, and the manager then moves on to task 2.
		assertTrue(manager.retryTask(id));
		assertEquals("a retry runs the same task again", "task 1", manager.getNextTask());
		assertFalse(manager.taskFinishedSuccessfully());

		assertEquals("task 2", manager.getNextTask());
		// Four retries of task 2 are granted and the fifth is refused, so the limit counts per
		// task: the earlier retry of task 1 does not use up any of task 2's.
		for (int retry = 1; retry <= 4; retry++) {
			assertTrue("retry " + retry + " of the next task", manager.retryTask(id));
			assertEquals("task 2", manager.getNextTask());
		}
		assertFalse(manager.retryTask(id));
	}

	@Test
	public void anUrgentTransactionPreemptsASentFrameThatThenRunsAgain() {
		SendFrameCommand statusRequest = statusRequest();
		// The device's address 040506 matches the bytes 4, 5, 6 used both in the status request
		// and in the answer header below.
		IDevice device = new ShareableHMIPDevice("3014F711A000000000TMT001", new HMIPDeviceDescription(
				new ArrayList<ChannelDescription>(), new ArrayList<DeviceType>(), 1, "TMT", "TMT", "", null, null), "040506", null);
		// Unlike the helper, this transaction is built with the device in its device list.
		Transaction running = new Transaction(new ArrayList<Object>(Arrays.asList(statusRequest, "after status")),
				PERMANENT_LISTENER, "caller", -1, Collections.singletonList(device));
		manager.addTransaction(running);
		assertSame(statusRequest, manager.getNextTask());
		// With the frame marked as sent, an urgent transaction suspends the running one instead of
		// only asking it to give way, as in the next test.
		statusRequest.setCoproSendSucessfull(true);
		ApplicationHeader answer = new ApplicationHeader(new byte[] { 4, 5, 6 }, new byte[] { 1, 2, 3 }, (byte) 7, false);
		HMIPApplicationFrameDuplicationChecker checker = HMIPApplicationFrameDuplicationChecker.getInstance();
		// Records the answer in the shared duplication checker once; its first sighting is no
		// duplicate.
		assertFalse(checker.isFrameDuplicated(device.getID(), answer, new StatusFrame(answer, true), System.currentTimeMillis()));

		// The urgent transaction suspends the running one and returns true because it has to start
		// the writer again.
		assertTrue("the urgent transaction starts the writer", manager.addTransaction(transaction(AS_SOON_AS_POSSIBLE, "urgent")));
		assertEquals(TransactionState.SUSPENDED, running.getState());
		assertEquals("urgent", manager.getNextTask());
		assertTrue(manager.taskFinishedSuccessfully());
		manager.finishTransaction();

		// After the urgent transaction finishes, the suspended request is handed out again, and
		// its sent flag is expected to be cleared.
		assertSame("the suspended task runs again", statusRequest, manager.getNextTask());
		assertFalse("and is sent anew", statusRequest.isCoproSendSucessfull());
		// The same answer that was recorded before must now be accepted again as new.
		assertFalse("the answer to it is no duplicate",
				checker.isFrameDuplicated(device.getID(), answer, new StatusFrame(answer, true), System.currentTimeMillis()));
	}

	@Test
	public void anUrgentTransactionAsksAFrameNotYetSentToGiveWay() {
		SendFrameCommand statusRequest = statusRequest();
		Transaction running = transaction(PERMANENT_LISTENER, statusRequest);
		manager.addTransaction(running);
		assertSame(statusRequest, manager.getNextTask());

		// Because the frame has not been sent, the urgent add returns false, only sets the suspend
		// request on the frame, and leaves the running transaction current.
		assertFalse(manager.addTransaction(transaction(AS_SOON_AS_POSSIBLE, "urgent")));
		assertTrue(statusRequest.isSuspendRequested());
		assertSame(running, manager.getCurrentTransaction());
	}

	private static SendFrameCommand statusRequest() {
		return new SendFrameCommand(HomeMaticIPFrameFactory.createStausRequestFrame(new byte[] { 1, 2, 3 },
				new byte[] { 4, 5, 6 }, false, (byte) 7, 1), ListenerMode.PERMANENT_LISTENER);
	}

	/**
	 * Builds a transaction from a mutable list of tasks with the fixed caller "caller".
	 */
	private static Transaction transaction(TransactionPriority priority, Object... tasks) {
		return new Transaction(new ArrayList<Object>(Arrays.asList(tasks)), priority, "caller");
	}
}
