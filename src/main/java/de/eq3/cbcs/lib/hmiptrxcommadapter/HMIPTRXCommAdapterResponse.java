package de.eq3.cbcs.lib.hmiptrxcommadapter;

import de.eq3.cbcs.util.core.ByteArrayUtils;

/**
 * The radio module's answer to one command, for the transaction id the caller gave with the command.
 */
public class HMIPTRXCommAdapterResponse {

	private final String accessPointId;

	private final int transactionId;

	private final byte subsystemType;

	private HMIPTRXResponseType responsetype = HMIPTRXResponseType.UNKNOWN_RESPONSE;

	private Object responsedata;

	private boolean commandSuccess = false;

	private boolean busy = false;

	private String errorReason;

	/**
	 * @param accessPointId
	 *            the access point of the radio module
	 * @param transactionId
	 *            the caller's transaction id of the command
	 * @param subsystemType
	 *            the subsystem that answered
	 */
	public HMIPTRXCommAdapterResponse(String accessPointId, int transactionId, byte subsystemType) {
		this.accessPointId = accessPointId;
		this.transactionId = transactionId;
		this.subsystemType = subsystemType;
	}

	/**
	 * @return the access point of the radio module
	 */
	public String getAccessPointId() {
		return accessPointId;
	}

	/**
	 * @return the caller's transaction id of the command
	 */
	public int getTransactionId() {
		return transactionId;
	}

	/**
	 * @return the subsystem that answered
	 */
	public byte getSubsystemType() {
		return subsystemType;
	}

	/**
	 * @return the outcome
	 */
	public HMIPTRXResponseType getResponsetype() {
		return responsetype;
	}

	/**
	 * @param responsetype
	 *            the outcome
	 */
	public void setResponsetype(HMIPTRXResponseType responsetype) {
		this.responsetype = responsetype;
	}

	/**
	 * @return the data of an acknowledged command (its type depends on the command, see the adapter's methods), or
	 *         <code>null</code>
	 */
	public Object getResponsedata() {
		return responsedata;
	}

	/**
	 * @param responsedata
	 *            the data of an acknowledged command
	 */
	public void setResponsedata(Object responsedata) {
		this.responsedata = responsedata;
	}

	/**
	 * @return true if the module acknowledged the command and its data could be read
	 */
	public boolean isCommandSuccess() {
		return commandSuccess;
	}

	/**
	 * @param commandSuccess
	 *            true if the module acknowledged the command and its data could be read
	 */
	public void setCommandSuccess(boolean commandSuccess) {
		this.commandSuccess = commandSuccess;
	}

	/**
	 * @return true if the module was busy
	 */
	public boolean isBusy() {
		return busy;
	}

	/**
	 * @param busy
	 *            true if the module was busy
	 */
	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * @return why the command failed, if known
	 */
	public String getErrorReason() {
		return errorReason;
	}

	/**
	 * @param errorReason
	 *            why the command failed
	 */
	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
	}

	@Override
	public String toString() {
		Object data = responsedata instanceof byte[] ? ByteArrayUtils.getHexString((byte[]) responsedata) : responsedata;
		return "HMIPTRXCommAdapterResponse [accessPointId=" + accessPointId + ", transactionId=" + transactionId
				+ ", subsystemType=" + subsystemType + ", responsetype=" + responsetype + ", commandSuccess="
				+ commandSuccess + ", responsedata=" + data + (errorReason != null ? ", errorReason=" + errorReason : "")
				+ "]";
	}
}
