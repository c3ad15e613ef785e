package de.eq3.cbcs.util.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Static access to the service configuration (a properties file). Keys may
 * hold {0} placeholders that are filled with MessageFormat.
 */
public class ServiceProperties {

	/**
	 * volatile lets readers without the lock see a newly swapped-in object.
	 */
	private static volatile Properties properties = null;

	private ServiceProperties() {
	}

	/**
	 * Loads the configuration from a properties file.
	 *
	 * @param file
	 *            the properties file
	 * @throws IOException
	 *             if the file cannot be read
	 */
	public static synchronized void init(String file) throws IOException {
		Properties loaded = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			loaded.load(in);
		}
		// Assigned only after loading, so readers never see a half-loaded file, and a failed read
		// keeps the previous configuration.
		properties = loaded;
	}

	/**
	 * Uses the given properties as configuration.
	 *
	 * @param props
	 *            the properties
	 */
	public static synchronized void init(Properties props) {
		// putAll copies only the entries, not the defaults of props. Later changes to props do not
		// show here.
		Properties copy = new Properties();
		copy.putAll(props);
		properties = copy;
	}

	/**
	 * @return true, if a configuration was loaded
	 */
	public static boolean isInitialized() {
		return properties != null;
	}

	private static String key(String keyPattern, Object... args) {
		// Without arguments the pattern is used as the key unchanged; quotes and braces are not
		// processed.
		if (args == null || args.length == 0) {
			return keyPattern;
		}
		// Each argument is turned into a String first, so MessageFormat does not format numbers:
		// 1234 stays "1234", not "1,234".
		Object[] plain = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			plain[i] = String.valueOf(args[i]);
		}
		return MessageFormat.format(keyPattern, plain);
	}

	private static String lookup(String key) {
		// Before any init every lookup is null, so get returns "" and has returns false.
		return properties == null ? null : properties.getProperty(key);
	}

	/**
	 * @return true, if the formatted key is configured
	 */
	public static boolean has(String keyPattern, Object... args) {
		return lookup(key(keyPattern, args)) != null;
	}

	/**
	 * @return the value of the formatted key, or "" if it is not configured
	 */
	public static String get(String keyPattern, Object... args) {
		String value = lookup(key(keyPattern, args));
		return value == null ? "" : value.trim();
	}

	/**
	 * @return the value of the key, or the default if it is not configured
	 */
	public static String get(String key, String defaultValue) {
		// A call such as get("k", "x") with a String second argument binds here, not to the
		// varargs form, so "x" is a default.
		String value = lookup(key);
		return value == null ? defaultValue : value.trim();
	}

	/**
	 * @return the int value of the key, or the default if it is not configured
	 *         or not a number
	 */
	public static int getInt(String key, int defaultValue) {
		try {
			// A configured value that is not a number, such as "abc", also gives the default.
			// Surrounding spaces are trimmed away first.
			return Integer.parseInt(get(key, String.valueOf(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return the int value of the formatted key
	 * @throws NumberFormatException
	 *             if it is not configured or not a number
	 */
	public static int getInt(String keyPattern, Object... args) {
		// A key that is not configured yields "", which throws NumberFormatException.
		return Integer.parseInt(get(keyPattern, args));
	}

	/**
	 * @return the boolean value of the key, or the default if it is not
	 *         configured
	 */
	public static boolean getBool(String key, boolean defaultValue) {
		// Only "true", in any case, is true; "yes" gives false even when the default is true.
		return Boolean.parseBoolean(get(key, String.valueOf(defaultValue)));
	}

	/**
	 * Adds or replaces a configuration value.
	 */
	public static synchronized void addOrReplaceConfig(String key, String value) {
		// A later init replaces the whole object, dropping values added here.
		if (properties == null) {
			properties = new Properties();
		}
		properties.setProperty(key, value);
	}

	/**
	 * Loads the files named by "Config.Include" (comma separated, relative
	 * names resolved against "Config.Dir"). Their values replace the loaded
	 * ones.
	 *
	 * @throws IOException
	 *             if a file cannot be read
	 */
	public static synchronized void loadAdditionalConfigFiles() throws IOException {
		// has() is only true once properties is non-null, so the load below never sees null.
		if (!has("Config.Include")) {
			return;
		}
		for (String name : get("Config.Include").split(",")) {
			java.io.File file = new java.io.File(name.trim());
			if (!file.isAbsolute() && has("Config.Dir")) {
				// A relative name without Config.Dir resolves against the working directory.
				file = new java.io.File(get("Config.Dir"), name.trim());
			}
			try (InputStream in = new FileInputStream(file)) {
				// This loads into the live object, so later files override earlier ones and the
				// main file. A failure leaves the files read so far applied. A Config.Include set
				// by an included file is not followed.
				properties.load(in);
			}
		}
	}
}
