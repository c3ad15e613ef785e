package de.eq3.cbcs.devicemanagement;

/**
 * The firmware versions of an access point's radio coprocessor, as "major.minor.patch" and as number 0xAABBCC.
 */
public interface IVersionInformation {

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
}
