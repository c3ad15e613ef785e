package de.eq3.cbcs.lib.commdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The line framing of the radio module link: frames whose CRC or length is wrong are refused.
 */
public class FrameCodecTest {

	@Test
	public void framesWithAWrongCrcOrLengthAreRefusedAndTheNextFrameIsRead() throws Exception {
		byte[] wrongCrc = FrameCodec.encode(new byte[] { 1, 6, 0, 0x11 });
		// Flipping a bit of the last byte breaks the CRC while keeping the length right.
		wrongCrc[wrongCrc.length - 1] ^= 0x01;
		byte[] last = { 1, 7, 0, 0x0A, 0x0B };

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// content 01 05 80 42 with its CRC-16/CCITT over 00 04 01 05 80 42, as the radio module computes it
		stream.write(bytes(0xFD, 0x00, 0x04, 0x01, 0x05, 0x80, 0x42, 0x69, 0x4C));
		stream.write(wrongCrc);
		// Declares a length of 2.
		stream.write(bytes(0xFD, 0x00, 0x02, 0x07, 0x07, 0x03, 0xD0)); // too short, though its CRC is right
		stream.write(bytes(0xFD, 0xFF, 0xFF, 0x01, 0x02)); // too long
		// The decoder must refuse this without swallowing the start of the following frame.
		stream.write(bytes(0xFD, 0x00, 0x06, 0x01, 0x02, 0x03, 0x04, 0xA5, 0x5A)); // length reaches into the next frame
		stream.write(FrameCodec.encode(last));
		byte[] data = stream.toByteArray();

		// The whole buffer at once, then one byte per call, so the decoder's state has to carry
		// across calls.
		for (int chunk : new int[] { data.length, 1 }) {
			FrameCodec codec = new FrameCodec("test");
			List<byte[]> frames = new ArrayList<byte[]>();
			for (int offset = 0; offset < data.length; offset += chunk) {
				frames.addAll(codec.decode(data, offset, Math.min(chunk, data.length - offset)));
			}
			assertEquals("frames read " + chunk + " bytes at a time", 2, frames.size());
			assertArrayEquals(bytes(0x01, 0x05, 0x80, 0x42), frames.get(0));
			assertArrayEquals(last, frames.get(1));
		}
	}

	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}
}
