package de.eq3.cbcs.devicemanagement;

/**
 * The firmware versions of an access point and of its radio coprocessor, and the versions available for it. Versions
 * are "major.minor.patch" strings; the coprocessor's application version is also given as number 0xAABBCC.
 */
public interface IVersionInformation {

    /**
     * @param version the hardware version
     */
    void setHardwareVersion(String version);

    /**
     * @param version the local bootloader version "major.minor.patch"
     */
    void setLocalBootloaderVersion(String version);

    /**
     * @param version the web bootloader version "major.minor.patch"
     */
    void setWebBootloaderVersion(String version);

    /**
     * @return the application version "major.minor.patch", empty if unknown
     */
    String getApplicationVersionAsMajorMinorPatch();

    /**
     * @param version the application version "major.minor.patch"
     */
    void setApplicationVersionAsMajorMinorPatch(String version);

    /**
     * @return the coprocessor's bootloader version "major.minor.patch", empty if unknown
     */
    String getCoprocessorBootloaderVersionAsMajorMinorPatch();

    /**
     * @param version the coprocessor's bootloader version "major.minor.patch"
     */
    void setCoprocessorBootloaderVersionAsMajorMinorPatch(String version);

    /**
     * @return the coprocessor's application version as 0xAABBCC (major, minor, patch), 0 if unknown
     */
    int getCoprocessorApplicationVersion();

    /**
     * @return the coprocessor's application version "major.minor.patch", empty if unknown
     */
    String getCoprocessorApplicationVersionAsMajorMinorPatch();

    /**
     * @param version the coprocessor's application version "major.minor.patch"
     */
    void setCoprocessorApplicationVersionAsMajorMinorPatch(String version);

    /**
     * @return true if a new firmware is available for the access point
     */
    boolean isNewVersionAvailable();

    /**
     * @param newVersionAvailable true if a new firmware is available for the access point
     */
    void setNewVersionAvailable(boolean newVersionAvailable);

    /**
     * @param version the available application version "major.minor.patch"
     */
    void setAvailableApplicationVersion(String version);

    /**
     * @return the available firmware pack version "major.minor.patch", empty if unknown
     */
    String getPackVersion();

    /**
     * @param version the available firmware pack version "major.minor.patch"
     */
    void setPackVersion(String version);

    /**
     * @param version the available local bootloader version "major.minor.patch"
     */
    void setAvailableLocalBootloaderVersion(String version);

    /**
     * @param version the available web bootloader version "major.minor.patch"
     */
    void setAvailableWebBootloaderVersion(String version);
}
