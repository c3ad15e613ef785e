/*
 * Tests the checks that AccessPointMessageDispatcher applies to encrypted frames from a connected
 * access point. The setup deploys the verticle, stores the WebSocket key and an inbound counter of
 * -1 under the handler id in shared data, and collects whatever the dispatcher forwards to
 * access.point.incoming. The test sends frames to access.point.incoming.enc and expects only the
 * first to be decrypted and forwarded; frames that repeat or go below the last counter, or that
 * carry a wrong MIC, are dropped.
 */
package de.eq3.cbcs.lib.remotecommadapter.device.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The dispatcher's checks of the frames of a connected remote access point: security counter and MIC.
 */
public class AccessPointMessageDispatcherTest {

	private static final String SGTIN = "3014F711A0000000000CAFE1";
	private static final byte[] SGTIN_RFD = ByteArrayUtils.getBytes("3014F711A000050000000000");
	private static final String HANDLER = "socket-1";
	private static final byte[] KEY = ByteArrayUtils.getBytes("00112233445566778899AABBCCDDEEFF");

	private Vertx vertx;
	private final BlockingQueue<JsonObject> forwarded = new LinkedBlockingQueue<>();

	@Before
	public void deploy() throws Exception {
		vertx = Vertx.vertx();
		CompletableFuture<String> deployed = new CompletableFuture<>();
		vertx.deployVerticle(new AccessPointMessageDispatcher(), r -> deployed.complete(r.result()));
		// Waiting for deployment ensures the verticle is listening before any frame is sent.
		deployed.get(10, TimeUnit.SECONDS);
		vertx.sharedData().getLocalMap("access.points.connected.handlerid.wskey").put(HANDLER, KEY);
		// With -1 stored as the last counter, the first frame's counter 5 counts as higher.
		vertx.sharedData().getLocalMap("access.points.connected.handlerid.sec.count.inbound").put(HANDLER, -1);
		vertx.eventBus().<JsonObject>consumer("access.point.incoming", m -> forwarded.add(m.body()));
	}

	@After
	public void close() {
		vertx.close();
	}

	@Test
	public void dropsAReplayedCounterAndAWrongMic() throws Exception {
		byte[] content = { 0x00, 0x01, (byte) 0x80, 0x00 };
		receive(frame(5, content, false));
		// The forwarded frame carries the decrypted content.
		assertArrayEquals(content, forwarded.poll(5, TimeUnit.SECONDS).getBinary("FrameData"));

		receive(frame(5, content, false));
		receive(frame(4, content, false));
		receive(frame(6, content, true));
		// None of the three later frames may be forwarded within 500 ms: 5 repeats the counter, 4
		// is lower, and 6 is higher but its MIC is wrong.
		assertNull(forwarded.poll(500, TimeUnit.MILLISECONDS));
	}

	private void receive(byte[] frame) {
		// The handler id ties each frame to the key and counter stored during setup.
		vertx.eventBus().send("access.point.incoming.enc", new JsonObject().put("FrameData", frame)
				.put("AccessPointId", SGTIN).put("WebSocketHandlerId", HANDLER).put("Timestamp", 1L));
	}

	/** A protocol frame (wire type 0xC7) of the access point, encrypted with the WebSocket key. */
	private static byte[] frame(int counter, byte[] content, boolean wrongMic) throws Exception {
		byte[] sgtin = ByteArrayUtils.getBytes(SGTIN);
		// The nonce is 0xC7 plus bytes 8 to 11 of the access point SGTIN, bytes 8 to 11 of
		// SGTIN_RFD, and the counter: 1+4+4+4 = 13 bytes.
		byte[] nonce = ByteBuffer.allocate(13).put((byte) 0xC7).put(sgtin, 8, 4).put(SGTIN_RFD, 8, 4).putInt(counter)
				.array();
		byte[] mic = CbcMacAes.calculateMIC(KEY, content, nonce);
		if (wrongMic) {
			mic[0] ^= 1;
		}
		byte[] payload = CbcMacAes.encryptOrDecrypt(KEY, content, nonce);
		// The frame is 0xC7 1 + SGTIN 12 + counter 4 before the MIC, and the 21-byte allocation
		// leaves 21-17 = 4 bytes for the MIC ahead of the payload.
		return ByteBuffer.allocate(21 + payload.length).put((byte) 0xC7).put(sgtin).putInt(counter).put(mic)
				.put(payload).array();
	}
}
