package de.eq3.cbcs.persistence.kryo;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;

/**
 * A {@link PersistentDevice} that knows the release version of its data, so that
 * {@link KryoPersistenceWorker} can migrate older data when it loads it.
 */
public class VersionendPersistentDevice extends PersistentDevice {

    /** The release version of the data that this build writes. */
    public static final int LATEST_RELEASE_VERSION = 3;

    private int releaseVersion;

    /**
     * For Kryo.
     */
    @SuppressWarnings("unused")
    private VersionendPersistentDevice() {
    }

    /**
     * Creates the record of a device that has none yet, at the latest release version.
     *
     * @param device
     *            the device
     */
    public VersionendPersistentDevice(final ShareableHMIPDevice device) {
        super(device);
        this.releaseVersion = LATEST_RELEASE_VERSION;
    }

    /**
     * Wraps a record written before release versions were kept: its version is 0.
     *
     * @param persistentDevice
     *            the old record
     */
    public VersionendPersistentDevice(final PersistentDevice persistentDevice) {
        super(persistentDevice);
        this.releaseVersion = 0;
    }

    /**
     * @return the release version of the data
     */
    public int getReleaseVersion() {
        return releaseVersion;
    }

    /**
     * @param releaseVersion
     *            the release version of the data
     */
    public void setReleaseVersion(final int releaseVersion) {
        this.releaseVersion = releaseVersion;
    }
}
