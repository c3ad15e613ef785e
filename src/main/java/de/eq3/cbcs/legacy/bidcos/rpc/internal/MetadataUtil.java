package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * A persistent key/value store per object id (the metadata of the legacy RPC
 * interface). It is held in memory, loaded lazily from and written through to
 * the file "metadata.json" in the folder of the property "Persistence.Home".
 * Values are RPC values (String, Integer, Double, Boolean, lists, maps).
 */
public class MetadataUtil {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(MetadataUtil.class);

	/** objectId -> dataId -> value; null until loaded. */
	private static Map<String, Map<String, Object>> store;
	/** The file the store was loaded from. */
	private static File storeFile;

	private MetadataUtil() {
	}

	/**
	 * @param objectId
	 *            the object id
	 * @param dataId
	 *            the data id
	 * @return the stored value, or null if there is none
	 */
	public static synchronized Object getMetaData(String objectId, String dataId) {
		Map<String, Object> data = store().get(objectId);
		return data == null ? null : data.get(dataId);
	}

	/**
	 * Stores a value and writes the store to its file.
	 *
	 * @param objectId
	 *            the object id
	 * @param dataId
	 *            the data id
	 * @param value
	 *            the value; null removes it
	 * @throws io.vertx.core.json.EncodeException
	 *             if the value cannot be held as JSON
	 */
	public static synchronized void setMetaData(String objectId, String dataId, Object value) {
		if (value == null) {
			Map<String, Object> data = store().get(objectId);
			if (data == null || !data.containsKey(dataId)) {
				return;
			}
			data.remove(dataId);
			if (data.isEmpty()) {
				store.remove(objectId);
			}
		} else {
			Json.encode(value);
			store().computeIfAbsent(objectId, id -> new HashMap<>()).put(dataId, value);
		}
		save();
	}

	/**
	 * @param dataId
	 *            the data id
	 * @return a copy: object id to value, for every object that has a value
	 *         with this data id
	 */
	public static synchronized HashMap<String, Object> getMetaDataWithDataId(String dataId) {
		HashMap<String, Object> result = new HashMap<>();
		for (Map.Entry<String, Map<String, Object>> entry : store().entrySet()) {
			Object value = entry.getValue().get(dataId);
			if (value != null) {
				result.put(entry.getKey(), value);
			}
		}
		return result;
	}

	/**
	 * Removes all values of an object and writes the store to its file.
	 *
	 * @param objectId
	 *            the object id
	 */
	public static synchronized void removeAllMetaData(String objectId) {
		if (store().remove(objectId) != null) {
			save();
		}
	}

	/** Loads the store if not yet loaded or if Persistence.Home has changed. */
	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> store() {
		String home = ServiceProperties.get("Persistence.Home");
		File file = new File(home.isEmpty() ? "." : home, "metadata.json");
		if (store != null && file.equals(storeFile)) {
			return store;
		}
		store = new HashMap<>();
		storeFile = file;
		if (file.isFile()) {
			try {
				String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				for (Map.Entry<String, Object> entry : new JsonObject(text).getMap().entrySet()) {
					Object data = entry.getValue();
					if (data instanceof JsonObject) {
						data = ((JsonObject) data).getMap();
					}
					if (data instanceof Map) {
						store.put(entry.getKey(), new HashMap<>((Map<String, Object>) data));
					}
				}
			} catch (IOException | DecodeException e) {
				logger.error("Cannot read the metadata file " + file, e);
			}
		}
		return store;
	}

	private static void save() {
		try {
			File folder = storeFile.getAbsoluteFile().getParentFile();
			Files.createDirectories(folder.toPath());
			File tmp = new File(folder, storeFile.getName() + ".tmp");
			Files.write(tmp.toPath(), new JsonObject(new HashMap<String, Object>(store)).encodePrettily()
					.getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), storeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			logger.error("Cannot write the metadata file " + storeFile, e);
		}
	}
}
