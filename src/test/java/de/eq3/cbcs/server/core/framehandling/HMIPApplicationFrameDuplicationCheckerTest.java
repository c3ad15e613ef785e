/*
 * Uses the process-wide HMIPApplicationFrameDuplicationChecker with explicit timestamps, so the 90
 * s window is tested without a clock. A frame counts as a duplicate only when the device, sequence
 * number and answer flag all match an earlier frame no more than 90000 ms older. 90000 ms is still
 * inside the window; 90001 ms is outside.
 */
package de.eq3.cbcs.server.core.framehandling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;

import org.junit.Test;

/**
 * Repeats of a received application frame within 90 s are duplicates.
 */
public class HMIPApplicationFrameDuplicationCheckerTest {

	private static final String DEVICE = "3014F711A000000000DUP001";
	/**
	 * A fixed starting point. All later timestamps are offsets in milliseconds from it.
	 */
	private static final long T0 = 1000000L;

	/**
	 * The same instance is used by every caller in the JVM, so what this test records stays in it
	 * after the test ends.
	 */
	private final HMIPApplicationFrameDuplicationChecker checker = HMIPApplicationFrameDuplicationChecker.getInstance();

	@Test
	public void aRepeatedFrameIsADuplicateWithinTheWindowOnly() {
		assertFalse(received(DEVICE, 200, false, T0));
		assertTrue("the repeat", received(DEVICE, 200, false, T0 + 1000));
		assertFalse("another sequence number", received(DEVICE, 201, false, T0 + 1000));
		assertFalse("an answer with the same number", received(DEVICE, 200, true, T0 + 1000));
		assertFalse("another device", received("3014F711A000000000DUP002", 200, false, T0 + 1000));
		// The window counts from the first receipt at T0, not from the repeat at T0 + 1000. Had
		// the repeat restarted it, T0 + 90001 would still be a duplicate.
		assertTrue("the last moment of the window", received(DEVICE, 200, false, T0 + 90000));
		assertFalse("after the window", received(DEVICE, 200, false, T0 + 90001));
	}

	/**
	 * The addresses are fixed, so frames differ only by device, sequence number and answer flag.
	 * The byte cast turns 200 into -56 and 201 into -55, which are still distinct.
	 */
	private boolean received(String device, int sequenceNumber, boolean answer, long timestamp) {
		ApplicationHeader header = new ApplicationHeader(new byte[] { 1, 2, 3 }, new byte[] { 4, 5, 6 },
				(byte) sequenceNumber, false);
		return checker.isFrameDuplicated(device, header, new StatusFrame(header, answer), timestamp);
	}
}
