package de.eq3.tools.liblandevice.utils;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LAN device found by discovery, with its AES key and what was read from it.
 */
public class UdpDevice {

	private final String type;
	private final String serialNumber;
	private final String version;
	private final InetSocketAddress address;
	private byte[] aesKey;
	private IPConfiguration runtimeIPConfiguration;
	private IPConfiguration ipConfiguration;
	private final Map<String, DeviceConfigurationParameter> configurationParameterDescriptions = new LinkedHashMap<>();
	private final Map<String, Object> configurationParameter = new LinkedHashMap<>();

	/**
	 * @param type
	 *            the device type, e.g. "eQ3-HmIP-HAP-APP"
	 * @param serialNumber
	 *            the serial number (SGTIN)
	 * @param version
	 *            the firmware version "a.b.c"
	 * @param address
	 *            the address that answered the discovery
	 */
	public UdpDevice(String type, String serialNumber, String version, InetSocketAddress address) {
		this.type = type;
		this.serialNumber = serialNumber;
		this.version = version;
		this.address = address;
	}

	/** @return the device type, e.g. "eQ3-HmIP-HAP-APP" */
	public String getType() {
		return type;
	}

	/** @return the serial number (SGTIN, 24 hex digits) */
	public String getSerialNumber() {
		return serialNumber;
	}

	/** @return the firmware version "a.b.c" */
	public String getVersion() {
		return version;
	}

	/** @return the device's UDP address */
	public InetSocketAddress getAddress() {
		return address;
	}

	/** @return the AES key for sealed requests, null if none is set */
	public byte[] getAesKey() {
		return aesKey;
	}

	/**
	 * Sets the AES key for sealed requests.
	 *
	 * @param key
	 *            the 16-byte key
	 * @throws IllegalArgumentException
	 *             if the key has not 16 bytes
	 */
	public void setAesKey(byte[] key) {
		if (key.length != 16) {
			throw new IllegalArgumentException("An AES key has 16 bytes, not " + key.length);
		}
		this.aesKey = key.clone();
	}

	/**
	 * Sets the AES key for sealed requests from a passphrase: the first 16 bytes of SHA-256 of its UTF-8 bytes.
	 *
	 * @param passphrase
	 *            the device's passphrase
	 */
	public void setAesKey(String passphrase) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
			this.aesKey = Arrays.copyOf(digest, 16);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the IP configuration in use, null until read */
	public IPConfiguration getRuntimeIPConfiguration() {
		return runtimeIPConfiguration;
	}

	/**
	 * @param runtimeIPConfiguration
	 *            the IP configuration in use
	 */
	public void setRuntimeIPConfiguration(IPConfiguration runtimeIPConfiguration) {
		this.runtimeIPConfiguration = runtimeIPConfiguration;
	}

	/** @return the stored IP configuration, null until read */
	public IPConfiguration getIpConfiguration() {
		return ipConfiguration;
	}

	/**
	 * @param ipConfiguration
	 *            the stored IP configuration
	 */
	public void setIpConfiguration(IPConfiguration ipConfiguration) {
		this.ipConfiguration = ipConfiguration;
	}

	/** @return the descriptions of the configuration parameters by id, as last read */
	public Map<String, DeviceConfigurationParameter> getConfigurationParameterDescriptions() {
		return configurationParameterDescriptions;
	}

	/** @return the values (String or Integer) of the configuration parameters read so far, by id */
	public Map<String, Object> getConfigurationParameter() {
		return configurationParameter;
	}
}
