package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.protocol.hmip.FrameDataReader;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks a device for one of its service lists, or answers with it. Payload:
 * [service type: {@link ServiceType#getValue()} in a request,
 * {@link ServiceType#getAckValue()} in the answer][data]; the data of the answer
 * is the service list, each service parameter at its index with its size.
 */
public class ServiceFrame implements IHomeMaticIPFrame {

	private final ApplicationHeader header;
	private final ServiceType serviceType;
	private final boolean answer;
	private final byte[] data;

	/**
	 * @param header
	 *            the header
	 * @param serviceType
	 *            the service list
	 * @param answer
	 *            false for a request, true for the answer
	 * @param data
	 *            the data: empty in a request, the service list in the answer
	 */
	public ServiceFrame(ApplicationHeader header, ServiceType serviceType, boolean answer, byte[] data) {
		this.header = header;
		this.serviceType = serviceType;
		this.answer = answer;
		this.data = data == null ? new byte[0] : data.clone();
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_APP_SERVICE;
	}

	@Override
	public ApplicationHeader getHeader() {
		return header;
	}

	/**
	 * @return the service list
	 */
	public ServiceType getServiceType() {
		return serviceType;
	}

	/**
	 * @return true for the answer of a device, false for a request
	 */
	public boolean isAnswer() {
		return answer;
	}

	/**
	 * @return the data: the service list in the answer
	 */
	public byte[] getData() {
		return data.clone();
	}

	/**
	 * Decodes the service list of the answer.
	 *
	 * @param serviceDescription
	 *            the service description of the device
	 * @return the values of the parameters of this service list that the data
	 *         holds, by name
	 * @throws ConversionException
	 *             if a value cannot be converted
	 */
	public Map<String, Object> getServiceValues(ConfigurationDescription serviceDescription)
			throws ConversionException {
		Map<String, Object> values = new HashMap<String, Object>();
		Map<String, ConfigurationParameter> parameters = serviceDescription == null ? null
				: serviceDescription.getParameterLists().get(serviceType.getAckValue() & 0xFF);
		if (parameters != null) {
			for (ConfigurationParameter parameter : parameters.values()) {
				int end = parameter.getIndex() + parameter.getSize();
				if (parameter.getSize() > 0 && end <= data.length) {
					values.put(parameter.getName(), parameter.getTypeConverter()
							.convertPhysicalToLogical(Arrays.copyOfRange(data, parameter.getIndex(), end)));
				}
			}
		}
		return values;
	}

	@Override
	public byte[] getPayload() {
		byte[] payload = new byte[1 + data.length];
		payload[0] = answer ? serviceType.getAckValue() : serviceType.getValue();
		System.arraycopy(data, 0, payload, 1, data.length);
		return payload;
	}

	/**
	 * @param header
	 *            the parsed header
	 * @param payload
	 *            the payload
	 * @return the frame
	 * @throws InvalidParameterLengthException
	 *             if the payload is empty
	 * @throws InvalidEnumValueException
	 *             if the service type is unknown
	 */
	public static ServiceFrame parse(ApplicationHeader header, byte[] payload)
			throws InvalidParameterLengthException, InvalidEnumValueException {
		FrameDataReader reader = new FrameDataReader(payload);
		byte value = reader.readByte();
		ServiceType serviceType = ServiceType.getByValueOrAckValue(value);
		return new ServiceFrame(header, serviceType, value == serviceType.getAckValue(), reader.readToEnd());
	}

	@Override
	public String toString() {
		return "ServiceFrame [" + header + ", " + serviceType + (answer ? " answer" : " request") + ", data="
				+ ByteArrayUtils.getHexString(data) + "]";
	}
}
