package de.eq3.cbcs.devicemanagement;

/**
 * The versions an access point reports; they are not persisted, the access point tells them at each connect.
 */
public class VersionInformation implements IVersionInformation {
    private volatile String coprocessorBootloaderVersion = "";
    private volatile String coprocessorApplicationVersion = "";

    @Override
    public String getCoprocessorBootloaderVersionAsMajorMinorPatch() {
        return coprocessorBootloaderVersion;
    }

    @Override
    public void setCoprocessorBootloaderVersionAsMajorMinorPatch(String version) {
        this.coprocessorBootloaderVersion = version == null ? "" : version;
    }

    @Override
    public int getCoprocessorApplicationVersion() {
        return toNumber(coprocessorApplicationVersion);
    }

    @Override
    public String getCoprocessorApplicationVersionAsMajorMinorPatch() {
        return coprocessorApplicationVersion;
    }

    @Override
    public void setCoprocessorApplicationVersionAsMajorMinorPatch(String version) {
        this.coprocessorApplicationVersion = version == null ? "" : version;
    }

    /**
     * @param version "major.minor.patch" (missing parts count as 0)
     * @return 0xAABBCC, or 0 if the version is empty or not numeric
     */
    static int toNumber(String version) {
        String[] parts = version.split("\\.");
        int number = 0;
        try {
            for (int i = 0; i < 3; i++) {
                number = (number << 8) | (i < parts.length && !parts[i].isEmpty() ? Integer.parseInt(parts[i]) & 0xFF : 0);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return number;
    }

    @Override
    public String toString() {
        return "coprocessor bootloader " + coprocessorBootloaderVersion + ", application "
                + coprocessorApplicationVersion;
    }
}
