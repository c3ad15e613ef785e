package de.eq3.cbcs.server.core.vertx.keyserver;

import io.vertx.core.shareddata.Shareable;

/**
 * The nonce and MIC an access point sent with its connection request, kept until its key exchange is done.
 */
public class AccessPointExchangeMetaData implements Shareable {

	private volatile byte[] nonce;
	private volatile byte[] mic;

	/** @return the access point's nonce (13 bytes) */
	public byte[] getNonce() {
		return nonce;
	}

	/** @param nonce the access point's nonce (13 bytes) */
	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}

	/** @return the access point's MIC (4 bytes) */
	public byte[] getMic() {
		return mic;
	}

	/** @param mic the access point's MIC (4 bytes) */
	public void setMic(byte[] mic) {
		this.mic = mic;
	}
}
