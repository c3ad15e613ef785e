package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.FirmwareVersion;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderDeviceTypeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The firmware update loader (CoreVerticleIdentifier.WORKER_FIRMWARE_UPDATE_LOADER, deployed as a worker). It takes
 * the {@link FirmwareLoaderDeviceTypeCommandDTO} commands on "firmware.update.loader.command" and loads firmware
 * images from the folder named by the property "FirmwareUpdate.Path". An image file is named
 * {@code <manufacturerCode>_<deviceTypeId>_<major>.<minor>.<patch>.eq3}, all numbers decimal (e.g.
 * {@code 1_262_2.0.0.eq3}: firmware 2.0.0 of the HmIP-PSM); other files are ignored.
 * FIRMWARE_UPDATE_COMMAND_LOAD_TYPE loads the newest image of the command's device type,
 * FIRMWARE_UPDATE_COMMAND_LOAD_ALL the newest image of every device type in the folder. The version of a loaded image
 * becomes the available firmware version of every device of its type; such a device with an older firmware that is
 * UP_TO_DATE becomes READY_FOR_UPDATE, is persisted and notified on "backend.notification.hmip"; the image is kept for
 * the {@link FirmwareUpdateSubsystem} in the shared map {@link #IMAGES}. A command with a
 * reply address is answered with {"COUNT": number of images loaded}. A missing folder or an unreadable file is logged.
 */
public class FirmwareUpdateLoaderWorker extends AbstractVerticle {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(FirmwareUpdateLoaderWorker.class);

	/** The shared map of the loaded images: device type ({@link DeviceTypeMapKey}) to the image's bytes. */
	public static final String IMAGES = "firmware.update.images";

	private static final Pattern IMAGE_NAME = Pattern
			.compile("(\\d{1,9})_(\\d{1,9})_(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.eq3");

	@Override
	public void start() throws Exception {
		super.start();
		vertx.eventBus().<JsonObject>consumer(EventBusObjectIdentifier.QUEUE_FIRMWARE_UPDATE_LOADER_COMMAND,
				this::handleCommand);
	}

	private void handleCommand(Message<JsonObject> message) {
		FirmwareLoaderDeviceTypeCommandDTO command = new FirmwareLoaderDeviceTypeCommandDTO();
		command.init(message.body());
		boolean all = command.getCommandType() == FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL;
		int count = 0;
		if (all || command.getCommandType() == FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_TYPE) {
			for (Map.Entry<DeviceTypeMapKey, Path> image : findNewestImages().entrySet()) {
				if ((all || image.getKey().equals(command.getDeviceTypeMapKey()))
						&& loadImage(image.getKey(), image.getValue())) {
					count++;
				}
			}
		} else {
			logger.warn("Unknown firmware loader command: {}", message.body());
		}
		if (message.replyAddress() != null) {
			message.reply(new JsonObject().put("COUNT", count));
		}
	}

	/**
	 * @return the newest image file of each device type in the firmware folder
	 */
	private Map<DeviceTypeMapKey, Path> findNewestImages() {
		Map<DeviceTypeMapKey, Path> newest = new HashMap<>();
		String folder = ServiceProperties.get("FirmwareUpdate.Path");
		if (folder.isEmpty()) {
			logger.warn("No firmware folder: the property FirmwareUpdate.Path is not set");
			return newest;
		}
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(folder))) {
			for (Path file : files) {
				Matcher name = IMAGE_NAME.matcher(file.getFileName().toString());
				if (name.matches()) {
					DeviceTypeMapKey key = new DeviceTypeMapKey(Integer.parseInt(name.group(1)),
							Integer.parseInt(name.group(2)));
					Path current = newest.get(key);
					if (current == null || version(file) > version(current)) {
						newest.put(key, file);
					}
				}
			}
		} catch (IOException e) {
			logger.warn("Firmware folder {} cannot be read: {}", folder, e.toString());
		}
		return newest;
	}

	/**
	 * @param file
	 *            an image file whose name matches {@link #IMAGE_NAME}
	 * @return its firmware version as major * 65536 + minor * 256 + patch
	 */
	private static int version(Path file) {
		Matcher name = IMAGE_NAME.matcher(file.getFileName().toString());
		name.matches();
		return (Integer.parseInt(name.group(3)) << 16) + (Integer.parseInt(name.group(4)) << 8)
				+ Integer.parseInt(name.group(5));
	}

	/**
	 * Reads the image and offers its version to the devices of its type.
	 *
	 * @return false if the image cannot be read
	 */
	private boolean loadImage(DeviceTypeMapKey deviceType, Path file) {
		int version = version(file);
		try {
			byte[] image = Files.readAllBytes(file);
			vertx.sharedData().<DeviceTypeMapKey, byte[]>getLocalMap(IMAGES).put(deviceType, image);
			logger.info("Firmware {} of device type {} loaded from {} ({} bytes)", new FirmwareVersion(version),
					deviceType, file, image.length);
		} catch (IOException e) {
			logger.warn("Firmware image {} cannot be read: {}", file, e.toString());
			return false;
		}
		LocalMap<String, ShareableHMIPDevice> devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		for (ShareableHMIPDevice device : devices.values()) {
			if (device.getDeviceType() == null || !deviceType.equals(new DeviceTypeMapKey(device.getDeviceType()))) {
				continue;
			}
			device.setAvailableFirmwareVersion(version);
			if (device.getFirmwareVersion() < version
					&& device.getUpdateState() == HMIPDeviceFirmwareUpdateState.UP_TO_DATE) {
				device.setUpdateState(HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);
				vertx.eventBus().send("persistence.hmip", new PersistenceDeviceCommandDTO(
						PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID()).toJson());
				vertx.eventBus().publish("backend.notification.hmip", new DeviceUpdateStateNotificationDTO(
						device.getAccessPoint() == null ? null : device.getAccessPoint().getID(), device.getID(),
						"event", -1, BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED,
						device.getUpdateState().name()).toJson());
			}
		}
		return true;
	}
}
