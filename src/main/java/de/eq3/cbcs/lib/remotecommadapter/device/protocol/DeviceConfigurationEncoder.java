package de.eq3.cbcs.lib.remotecommadapter.device.protocol;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes and encodes the values block of an access point's configuration: the reply "&gt;d" to the command "d*"
 * carries it from offset 2, and the command 'D' carries it from offset 1 to set the values.
 * <p>
 * The block holds the value of every parameter described by the 's' reply (see {@link DeviceConfigurationParameter}),
 * in the order of the parameter ids, ascending, each taking exactly its size in bytes: type 'u' an unsigned big-endian
 * number, type 's' ASCII characters padded with zero bytes.
 */
public final class DeviceConfigurationEncoder {

  private static final Comparator<DeviceConfigurationParameter> BY_ID = Comparator
      .comparingInt(parameter -> Integer.parseInt(parameter.getId()));

  private DeviceConfigurationEncoder() {
  }

  /**
   * Reads the values of all parameters and remembers them in the parameters for {@link #getParameterBytes}.
   *
   * @param parameters the parameters, by id
   * @param data the bytes holding the values block
   * @param offset the index of the values block in data
   * @return the values by parameter id: Long for type 'u', String for type 's' (trailing zero bytes cut)
   * @throws InvalidParameterLengthException if data is too short for the values
   */
  public static Map<String, Object> getParameterValues(Map<String, DeviceConfigurationParameter> parameters,
      byte[] data, int offset) throws InvalidParameterLengthException {
    Map<String, Object> values = new HashMap<>();
    int position = offset;
    for (DeviceConfigurationParameter parameter : ordered(parameters)) {
      int size = parameter.getSize();
      if (position + size > data.length) {
        throw new InvalidParameterLengthException("No value for parameter " + parameter + " at " + position
            + " of " + data.length + " bytes");
      }
      byte[] value = Arrays.copyOfRange(data, position, position + size);
      if (parameter.getType() == DeviceConfigurationParameter.TYPE_UNSIGNED) {
        values.put(parameter.getId(), ByteArrayUtils.readLong(value, 0, size));
      } else {
        int length = size;
        while (length > 0 && value[length - 1] == 0) {
          length--;
        }
        values.put(parameter.getId(), new String(value, 0, length, StandardCharsets.US_ASCII));
      }
      parameter.setLastValue(value);
      position += size;
    }
    return values;
  }

  /**
   * Encodes the values block with all parameters. A parameter without new value keeps the value last read by
   * {@link #getParameterValues}.
   *
   * @param parameters the parameters, by id
   * @param newValues the new values by parameter id: a Number for type 'u', a String for type 's'
   * @return the values block
   * @throws IllegalArgumentException if a value does not fit its parameter, or a parameter has neither a new value nor
   *           a value read before
   */
  public static byte[] getParameterBytes(Map<String, DeviceConfigurationParameter> parameters,
      Map<String, Object> newValues) {
    List<DeviceConfigurationParameter> ordered = ordered(parameters);
    int length = 0;
    for (DeviceConfigurationParameter parameter : ordered) {
      length += parameter.getSize();
    }
    byte[] block = new byte[length];
    int position = 0;
    for (DeviceConfigurationParameter parameter : ordered) {
      byte[] value = encode(parameter, newValues.get(parameter.getId()));
      System.arraycopy(value, 0, block, position, value.length);
      position += parameter.getSize();
    }
    return block;
  }

  private static byte[] encode(DeviceConfigurationParameter parameter, Object value) {
    int size = parameter.getSize();
    if (value == null) {
      if (parameter.getLastValue() == null) {
        throw new IllegalArgumentException("No value for parameter " + parameter);
      }
      return parameter.getLastValue();
    }
    if (parameter.getType() == DeviceConfigurationParameter.TYPE_UNSIGNED && value instanceof Number) {
      long number = ((Number) value).longValue();
      if (size < 8 && (number < 0 || number >>> (8 * size) != 0)) {
        throw new IllegalArgumentException("Value " + number + " does not fit parameter " + parameter);
      }
      return ByteArrayUtils.getBytes(number, size);
    }
    if (parameter.getType() == DeviceConfigurationParameter.TYPE_STRING && value instanceof String) {
      byte[] text = ((String) value).getBytes(StandardCharsets.US_ASCII);
      if (text.length > size) {
        throw new IllegalArgumentException("Value " + value + " does not fit parameter " + parameter);
      }
      return Arrays.copyOf(text, size);
    }
    throw new IllegalArgumentException("Value " + value + " has the wrong type for parameter " + parameter);
  }

  private static List<DeviceConfigurationParameter> ordered(Map<String, DeviceConfigurationParameter> parameters) {
    List<DeviceConfigurationParameter> ordered = new ArrayList<>(parameters.values());
    ordered.sort(BY_ID);
    return ordered;
  }
}
