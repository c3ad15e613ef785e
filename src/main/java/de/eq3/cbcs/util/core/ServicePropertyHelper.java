package de.eq3.cbcs.util.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads a configuration value that is given either directly in the service configuration or in a file that the
 * configuration names (e.g. "Network.Key" or "Network.Key.File").
 */
public final class ServicePropertyHelper {

	private ServicePropertyHelper() {
	}

	/**
	 * @param key
	 *            the key of the value
	 * @param fileKey
	 *            the key of the name of a file that holds the value
	 * @param defaultValue
	 *            the value if neither key is configured
	 * @return the configured value; else the content of the named file, trimmed; else the default
	 * @throws IOException
	 *             if the named file cannot be read
	 */
	public static String get(String key, String fileKey, String defaultValue) throws IOException {
		String value = ServiceProperties.get(key);
		if (!value.isEmpty())
			return value;
		String file = ServiceProperties.get(fileKey);
		if (!file.isEmpty())
			return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
		return defaultValue;
	}
}
