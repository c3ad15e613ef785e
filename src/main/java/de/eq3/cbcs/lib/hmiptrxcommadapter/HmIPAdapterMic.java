package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * The key exchange nonce and MIC of a radio module (GET_EXCHANGE_MIC): the MIC of the module's SGTIN under its own
 * key, with which the key server recognises the module.
 */
public class HmIPAdapterMic {

	private final byte[] nonce;
	private final byte[] mic;

	/**
	 * @param nonce
	 *            the module's nonce (4 bytes)
	 * @param mic
	 *            its MIC (4 bytes)
	 */
	public HmIPAdapterMic(byte[] nonce, byte[] mic) {
		this.nonce = nonce;
		this.mic = mic;
	}

	/** @return the module's nonce */
	public byte[] getNonce() {
		return nonce;
	}

	/** @return the MIC */
	public byte[] getMic() {
		return mic;
	}
}
