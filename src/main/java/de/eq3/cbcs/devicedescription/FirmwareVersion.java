package de.eq3.cbcs.devicedescription;

/**
 * A firmware version of a HmIP device, held as one integer:
 * major * 65536 + minor * 256 + patch.
 */
public class FirmwareVersion {

	/**
	 * The highest firmware version (255.255.255).
	 */
	public static final int MAX_VERSION = 0xFFFFFF;

	private final int version;


	/**
	 * @param version
	 *            the version as major * 65536 + minor * 256 + patch
	 */
	public FirmwareVersion(int version) {
		this.version = version;
	}


	/**
	 * @return the version as major * 65536 + minor * 256 + patch
	 */
	public int getVersionAsInt() {
		return version;
	}


	/**
	 * @return the version as "major.minor.patch"
	 */
	@Override
	public String toString() {
		return (version >> 16) + "." + ((version >> 8) & 0xFF) + "." + (version & 0xFF);
	}
}
