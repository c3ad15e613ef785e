package de.eq3.ccu.server.ip.validation;

import de.eq3.cbcs.lib.hmiptrxcommadapter.HmIPAdapterMic;

/**
 * What the check of the radio module finds out for the backup validation.
 */
public interface IHmIPAdapterValidationResultListener {

	/** The module did not answer as it should. */
	void notifyAdapterInitializationError();

	/** The module is no HmIP radio module. */
	void notifyAdapterUnsupportedType();

	/** The module runs a firmware that cannot take part (its bootloader). */
	void notifyAdapterUnsupportedVersion();

	/**
	 * The module is another one than the backup's access point.
	 *
	 * @param newAccessPointId
	 *            the module's SGTIN
	 * @param adapterMic
	 *            the module's key exchange nonce and MIC
	 */
	void notifyAdapterExchangeMIC(String newAccessPointId, HmIPAdapterMic adapterMic);

	/** The module is the backup's access point. */
	void notifyAccessPointSgtinMatching();
}
