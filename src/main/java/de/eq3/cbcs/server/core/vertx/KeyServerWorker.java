package de.eq3.cbcs.server.core.vertx;

/**
 * The local key server of the access points. For now only the master key that the writer encrypts the network key
 * with for the key server.
 */
public final class KeyServerWorker {

	/** The access point master key (AES-128) shared by the writer and the key server. */
	public static final byte[] DUMMY_AP_MASTER_KEY = new byte[] {
		(byte) 0xA5, (byte) 0x3C, (byte) 0x71, (byte) 0x0E,
		(byte) 0x9B, (byte) 0x42, (byte) 0xD8, (byte) 0x16,
		(byte) 0x5F, (byte) 0xE3, (byte) 0x27, (byte) 0x8A,
		(byte) 0xC4, (byte) 0x69, (byte) 0x30, (byte) 0xBD
	};

	private KeyServerWorker() {
	}
}
