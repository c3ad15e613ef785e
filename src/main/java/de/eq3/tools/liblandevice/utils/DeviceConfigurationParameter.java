package de.eq3.tools.liblandevice.utils;

/**
 * The description of one configuration parameter of a LAN device (its id is the key it is kept under): name and data
 * type.
 */
public class DeviceConfigurationParameter {

	/** The data type of a parameter's value. */
	public enum DataType {
		/** A {@link String} value. */
		STRING,
		/** An {@link Integer} value. */
		INTEGER
	}

	private final String name;
	private final DataType dataType;

	/**
	 * @param name
	 *            the parameter's name, e.g. "crRFD_URL"
	 * @param dataType
	 *            the type of its value
	 */
	public DeviceConfigurationParameter(String name, DataType dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	/** @return the parameter's name */
	public String getName() {
		return name;
	}

	/** @return the type of the parameter's value */
	public DataType getDataType() {
		return dataType;
	}
}
