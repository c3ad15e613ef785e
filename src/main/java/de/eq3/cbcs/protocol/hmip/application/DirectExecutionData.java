package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * A device specific data record of a {@link DirectExecutionCommandFrame}: on the
 * radio the type byte, then as many data bytes as the type says.
 */
public class DirectExecutionData {

	private final DirectExecutionDataType dataType;
	private final byte[] data;

	/**
	 * @param dataType
	 *            the type of the record
	 * @param data
	 *            the data bytes, as many as the type says
	 * @throws InvalidParameterLengthException
	 *             if the number of data bytes does not fit the type
	 */
	public DirectExecutionData(DirectExecutionDataType dataType, byte[] data) throws InvalidParameterLengthException {
		ByteArrayUtils.validateParameterLength(data, dataType.getLength(), dataType.name());
		this.dataType = dataType;
		this.data = data.clone();
	}

	/**
	 * @return the type of the record
	 */
	public DirectExecutionDataType getDataType() {
		return dataType;
	}

	/**
	 * @return the data bytes
	 */
	public byte[] getData() {
		return data.clone();
	}

	@Override
	public String toString() {
		return dataType + ":" + ByteArrayUtils.getHexString(data);
	}
}
