package de.eq3.cbcs.lib.remotecommadapter.device.protocol;

/**
 * Reads the firmware versions out of the (decrypted) payloads of an access point's frames. A version is 3 bytes
 * major | minor | patch and is returned as "major.minor.patch"; a version beyond the end of a (too short) payload is
 * returned as "".
 * <p>
 * Connection confirm payload (19 bytes):
 * <pre>
 * [0..1]   hardware version (big endian number, returned in decimal)
 * [2..4]   local bootloader version
 * [5..7]   web bootloader version
 * [8..10]  application version
 * [11..13] coprocessor bootloader version
 * [14..16] coprocessor application version
 * [17]     first connect after reset flag (not 0: reset)
 * [18]     coprocessor reset flag (not 0: reset)
 * </pre>
 * Firmware info payload (16 bytes):
 * <pre>
 * [0]      new version flag (not 0: a new version is available)
 * [1..3]   available application version
 * [4..6]   pack version
 * [7..9]   available local bootloader version
 * [10..12] available web bootloader version
 * [13..15] available coprocessor application version
 * </pre>
 */
public class AccessPointFirmwareParser {

  /**
   * @param payload the connection confirm payload
   * @return the hardware version as decimal number
   */
  public String getHWVersionConfirm(byte[] payload) {
    if (payload.length < 2) {
      return "";
    }
    return Integer.toString(((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF));
  }

  /**
   * @param payload the connection confirm payload
   * @return the local bootloader version
   */
  public String getLBVersionConfirm(byte[] payload) {
    return version(payload, 2);
  }

  /**
   * @param payload the connection confirm payload
   * @return the web bootloader version
   */
  public String getWBVersionConfirm(byte[] payload) {
    return version(payload, 5);
  }

  /**
   * @param payload the connection confirm payload
   * @return the application version
   */
  public String getAppVersionConfirm(byte[] payload) {
    return version(payload, 8);
  }

  /**
   * @param payload the connection confirm payload
   * @return the coprocessor bootloader version
   */
  public String getCoProBLVersionConfirm(byte[] payload) {
    return version(payload, 11);
  }

  /**
   * @param payload the connection confirm payload
   * @return the coprocessor application version
   */
  public String getCoProAppVersionConfirm(byte[] payload) {
    return version(payload, 14);
  }

  /**
   * @param payload the firmware info payload
   * @return true if a new firmware is available
   */
  public boolean isNewVersionInfo(byte[] payload) {
    return payload.length > 0 && payload[0] != 0;
  }

  /**
   * @param payload the firmware info payload
   * @return the available application version
   */
  public String getAppVersionInfo(byte[] payload) {
    return version(payload, 1);
  }

  /**
   * @param payload the firmware info payload
   * @return the pack version
   */
  public String getPackVersioninfo(byte[] payload) {
    return version(payload, 4);
  }

  /**
   * @param payload the firmware info payload
   * @return the available local bootloader version
   */
  public String getLBVersionInfo(byte[] payload) {
    return version(payload, 7);
  }

  /**
   * @param payload the firmware info payload
   * @return the available web bootloader version
   */
  public String getWBVersionInfo(byte[] payload) {
    return version(payload, 10);
  }

  /**
   * @param payload the firmware info payload
   * @return the available coprocessor application version
   */
  public String getCoProAppVersionInfo(byte[] payload) {
    return version(payload, 13);
  }

  private static String version(byte[] payload, int offset) {
    if (payload.length < offset + 3) {
      return "";
    }
    return (payload[offset] & 0xFF) + "." + (payload[offset + 1] & 0xFF) + "." + (payload[offset + 2] & 0xFF);
  }
}
