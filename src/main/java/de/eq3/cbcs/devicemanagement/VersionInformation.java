/*
 * Holds the version strings of an access point in volatile fields, so a value written by one
 * thread is seen by readers on other threads without locking. Every string setter passes its
 * argument through orEmpty, so the fields start as, and stay, non-null strings. The coprocessor
 * application version is kept as text and turned into a packed number only when asked for, through
 * toNumber. toString joins the current and the available versions into one line.
 */
package de.eq3.cbcs.devicemanagement;

/**
 * The versions an access point reports; they are not persisted, the access point tells them at each connect.
 */
public class VersionInformation implements IVersionInformation {
    /**
     * Each string starts empty; together with orEmpty this keeps getters and toString from ever
     * yielding or printing null.
     */
    private volatile String hardwareVersion = "";
    private volatile String localBootloaderVersion = "";
    private volatile String webBootloaderVersion = "";
    private volatile String applicationVersion = "";
    private volatile String coprocessorBootloaderVersion = "";
    private volatile String coprocessorApplicationVersion = "";
    private volatile boolean newVersionAvailable;
    private volatile String availableApplicationVersion = "";
    private volatile String packVersion = "";
    private volatile String availableLocalBootloaderVersion = "";
    private volatile String availableWebBootloaderVersion = "";

    @Override
    public void setHardwareVersion(String version) {
        this.hardwareVersion = orEmpty(version);
    }

    @Override
    public void setLocalBootloaderVersion(String version) {
        this.localBootloaderVersion = orEmpty(version);
    }

    @Override
    public void setWebBootloaderVersion(String version) {
        this.webBootloaderVersion = orEmpty(version);
    }

    @Override
    public String getApplicationVersionAsMajorMinorPatch() {
        return applicationVersion;
    }

    @Override
    public void setApplicationVersionAsMajorMinorPatch(String version) {
        this.applicationVersion = orEmpty(version);
    }

    @Override
    public String getCoprocessorBootloaderVersionAsMajorMinorPatch() {
        return coprocessorBootloaderVersion;
    }

    @Override
    public void setCoprocessorBootloaderVersionAsMajorMinorPatch(String version) {
        this.coprocessorBootloaderVersion = orEmpty(version);
    }

    @Override
    public int getCoprocessorApplicationVersion() {
        // The field is never null, so toNumber's split cannot fail; for example "1.4.2" yields
        // 0x010402 = 66562.
        return toNumber(coprocessorApplicationVersion);
    }

    @Override
    public String getCoprocessorApplicationVersionAsMajorMinorPatch() {
        return coprocessorApplicationVersion;
    }

    @Override
    public void setCoprocessorApplicationVersionAsMajorMinorPatch(String version) {
        this.coprocessorApplicationVersion = orEmpty(version);
    }

    @Override
    public boolean isNewVersionAvailable() {
        return newVersionAvailable;
    }

    @Override
    public void setNewVersionAvailable(boolean newVersionAvailable) {
        this.newVersionAvailable = newVersionAvailable;
    }

    @Override
    public void setAvailableApplicationVersion(String version) {
        this.availableApplicationVersion = orEmpty(version);
    }

    @Override
    public String getPackVersion() {
        return packVersion;
    }

    @Override
    public void setPackVersion(String version) {
        this.packVersion = orEmpty(version);
    }

    @Override
    public void setAvailableLocalBootloaderVersion(String version) {
        this.availableLocalBootloaderVersion = orEmpty(version);
    }

    @Override
    public void setAvailableWebBootloaderVersion(String version) {
        this.availableWebBootloaderVersion = orEmpty(version);
    }

    /**
     * Maps null to an empty string, which toNumber later turns into 0.
     */
    private static String orEmpty(String version) {
        return version == null ? "" : version;
    }

    /**
     * @param version "major.minor.patch" (missing parts count as 0)
     * @return 0xAABBCC, or 0 if the version is empty or not numeric
     */
    static int toNumber(String version) {
        // An empty version splits into one empty part, which the loop treats as 0; parts past the
        // third are ignored.
        String[] parts = version.split("\\.");
        int number = 0;
        try {
            for (int i = 0; i < 3; i++) {
                // Shifts each part in as one byte, masked to 8 bits: "1.2" becomes 0x01, then
                // 0x0102, then 0x010200 with the missing patch as 0; in "1.300.0" only 300 & 0xFF
                // = 44 is kept for the minor part.
                number = (number << 8) | (i < parts.length && !parts[i].isEmpty() ? Integer.parseInt(parts[i]) & 0xFF : 0);
            }
        } catch (NumberFormatException e) {
            // A part such as "2a" aborts the whole conversion, so no partial number is returned.
            return 0;
        }
        return number;
    }

    @Override
    public String toString() {
        // The available section is marked " (new)" only while newVersionAvailable is set.
        return "hardware " + hardwareVersion + ", application " + applicationVersion + ", local bootloader "
                + localBootloaderVersion + ", web bootloader " + webBootloaderVersion + ", coprocessor bootloader "
                + coprocessorBootloaderVersion + ", coprocessor application " + coprocessorApplicationVersion
                + "; available" + (newVersionAvailable ? " (new)" : "") + ": pack " + packVersion + ", application "
                + availableApplicationVersion + ", local bootloader " + availableLocalBootloaderVersion
                + ", web bootloader " + availableWebBootloaderVersion;
    }
}
