package de.eq3.cbcs.lib.remotecommadapter.device.protocol;

/**
 * One configuration parameter of an access point, as described in the reply to the configuration command 's'.
 * <p>
 * The reply is "&gt;s" and one byte, followed by ASCII descriptors separated by ';'. A descriptor is
 * "id,name,type,size":
 * <ul>
 * <li>id: a decimal number; the values of the parameters are sent in the order of their ids, ascending</li>
 * <li>name: the parameter name, e.g. "router_mode", "cr_rfd_address" or "cu_SNr_or_SGTIN"</li>
 * <li>type: 'u' for an unsigned big-endian number (size 1 to 8), 's' for an ASCII string padded with zero bytes</li>
 * <li>size: the number of bytes the value takes</li>
 * </ul>
 * Blanks around the fields are ignored. See {@link DeviceConfigurationEncoder} for the values.
 */
public class DeviceConfigurationParameter {

  /** Type of an unsigned big-endian number. */
  static final char TYPE_UNSIGNED = 'u';
  /** Type of an ASCII string. */
  static final char TYPE_STRING = 's';

  private final String id;
  private final String name;
  private final char type;
  private final int size;
  private byte[] lastValue;

  /**
   * @param descriptor "id,name,type,size"
   * @throws IllegalArgumentException if the descriptor is malformed (NumberFormatException for a non-numeric id or
   *           size)
   */
  public DeviceConfigurationParameter(String descriptor) {
    String[] fields = descriptor.split(",");
    if (fields.length != 4) {
      throw new IllegalArgumentException("Expected id,name,type,size: " + descriptor);
    }
    id = fields[0].trim();
    Integer.parseInt(id);
    name = fields[1].trim();
    String typeField = fields[2].trim();
    size = Integer.parseInt(fields[3].trim());
    if (typeField.length() != 1 || (typeField.charAt(0) != TYPE_UNSIGNED && typeField.charAt(0) != TYPE_STRING)) {
      throw new IllegalArgumentException("Unknown type " + typeField + ": " + descriptor);
    }
    type = typeField.charAt(0);
    if (size < 1 || (type == TYPE_UNSIGNED && size > 8)) {
      throw new IllegalArgumentException("Invalid size " + size + ": " + descriptor);
    }
  }

  /**
   * @return the parameter id, a decimal number
   */
  public String getId() {
    return id;
  }

  /**
   * @return the parameter name
   */
  public String getName() {
    return name;
  }

  char getType() {
    return type;
  }

  int getSize() {
    return size;
  }

  /** @return the value bytes last read by {@link DeviceConfigurationEncoder#getParameterValues}, null if none */
  byte[] getLastValue() {
    return lastValue;
  }

  void setLastValue(byte[] lastValue) {
    this.lastValue = lastValue;
  }

  @Override
  public String toString() {
    return id + "," + name + "," + type + "," + size;
  }
}
