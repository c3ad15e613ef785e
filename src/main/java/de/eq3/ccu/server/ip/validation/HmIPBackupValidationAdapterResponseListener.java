package de.eq3.ccu.server.ip.validation;

import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HmIPAdapterMic;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.server.local.base.internal.ShareableHomeMaticIPTRXCommAdapter;

/**
 * Checks the radio module for the backup validation, after the validator asked for its SGTIN (transaction 0): its
 * identify must name an HmIP radio module ("HMIP_TRX...") running its application (not "..._Bl"); then the module is
 * the backup's access point (same SGTIN), or its key exchange nonce and MIC are fetched for a dry run of the exchange.
 * Every other answer is an initialisation error.
 */
public class HmIPBackupValidationAdapterResponseListener implements IResponseListener, IIdentifyEventListener {

	/**
	 * Transaction ids of the follow-up requests. Transaction 0, and any other unknown id, falls to
	 * the default branch, which reads the SGTIN.
	 */
	private static final int GET_IDENTIFY = 1;
	private static final int GET_EXCHANGE_MIC = 2;

	private final ShareableHomeMaticIPTRXCommAdapter adapter;
	private final IHmIPAdapterValidationResultListener listener;
	private final String backupAccessPointId;
	private String sgtin;

	/**
	 * @param adapter
	 *            the radio module
	 * @param listener
	 *            gets the result
	 * @param backupAccessPointId
	 *            the access point of the backup
	 */
	public HmIPBackupValidationAdapterResponseListener(ShareableHomeMaticIPTRXCommAdapter adapter,
			IHmIPAdapterValidationResultListener listener, String backupAccessPointId) {
		this.adapter = adapter;
		this.listener = listener;
		this.backupAccessPointId = backupAccessPointId;
	}

	@Override
	public void responseReceived(HMIPTRXCommAdapterResponse response) {
		// Any answer other than ACK, at any step, ends the validation with an initialisation
		// error.
		if (response.getResponsetype() != HMIPTRXResponseType.ACK) {
			listener.notifyAdapterInitializationError();
			return;
		}
		try {
			switch (response.getTransactionId()) {
			case GET_IDENTIFY:
				String identify = String.valueOf(response.getResponsedata());
				// The identify text must start with the module prefix; a bootloader build ends in
				// "_Bl".
				if (!identify.startsWith("HMIP_TRX")) {
					listener.notifyAdapterUnsupportedType();
				} else if (identify.endsWith("_Bl")) {
					listener.notifyAdapterUnsupportedVersion();
				} else if (sgtin.equalsIgnoreCase(backupAccessPointId)) {
					listener.notifyAccessPointSgtinMatching();
				} else {
					// Its answer comes back under GET_EXCHANGE_MIC.
					adapter.getExchangeMic(sgtin, GET_EXCHANGE_MIC);
				}
				break;
			case GET_EXCHANGE_MIC:
				// Response data of another type makes the cast throw, which is reported as an
				// initialisation error.
				listener.notifyAdapterExchangeMIC(sgtin, (HmIPAdapterMic) response.getResponsedata());
				break;
			default:
				// The SGTIN answer (transaction 0) starts the chain with an identify request for
				// that SGTIN.
				sgtin = String.valueOf(response.getResponsedata());
				adapter.getIdentify(sgtin, GET_IDENTIFY);
				break;
			}
		} catch (Exception e) {
			listener.notifyAdapterInitializationError();
		}
	}

	@Override
	public void IdentifyReceived(Object sender, String identifyString) {
		// the identify is checked in its response
	}
}
