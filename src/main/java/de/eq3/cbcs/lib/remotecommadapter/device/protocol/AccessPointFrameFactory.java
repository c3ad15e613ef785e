package de.eq3.cbcs.lib.remotecommadapter.device.protocol;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang.ArrayUtils;

/**
 * Builds and parses access point frames. Every frame starts with a 21-byte header: type at byte 0,
 * SGTIN at bytes 1 to 12, frame counter at 13 to 16, MIC at 17 to 20. Payload fields start at byte
 * 21.
 */
public class AccessPointFrameFactory {
  // frame types
  private static final byte FRAME_TYPE_CONNECTION_REQUEST = (byte) 0x02;
  private static final byte FRAME_TYPE_CONNECTION_ACCEPT = (byte) 0x04;
  private static final byte FRAME_TYPE_CONNECTION_CONFIRM = (byte) 0x07;
  private static final byte FRAME_TYPE_PROTOCOL_FRAME = (byte) 0xc7; // 199
  private static final byte FRAME_TYPE_KEY_VISUAL_KEY_PRESS = (byte) 0x09;
  private static final byte FRAME_TYPE_UPDATE_FIRMWARE = (byte) 0x0B;
  private static final byte FRAME_TYPE_VERSION_INFO = (byte) 0x11;
  private static final byte FRAME_TYPE_PING = (byte) 0x0D;
  private static final byte FRAME_TYPE_PONG = (byte) 0x0F;
  private static final byte FRAME_TYPE_CONFIGURATION = (byte) 0x13;
  private static final byte FRAME_TYPE_ROUTER_CONFIGURATION = (byte) 0x16; // 22
  private static final byte FRAME_TYPE_LOG_MESSAGE = (byte) 0x15; // 21

  // const data
  public static final byte[] NOMIC = { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
  public static final byte[] PING = { (byte) 0x0F, (byte) 0xFF, (byte) 0x0F, (byte) 0xFF };

  // defines for access point frame types
  public static final int HAP_FRAME_CONNECTION_REQUEST = 0x01;
  public static final int HAP_FRAME_CONNECTION_ACCEPT = 0x02;
  public static final int HAP_FRAME_CONNECTION_CONFIRM = 0x03;
  public static final int HAP_FRAME_KEY_VISUAL_PRESS = 0x04;
  public static final int HAP_FRAME_FIRMWARE_INFO = 0x05;
  public static final int HAP_FRAME_PERFORM_UPDATE = 0x06;
  public static final int HAP_FRAME_PING = 0x20;
  public static final int HAP_FRAME_PONG = 0x22;
  public static final int HAP_FRAME_PROTOCOL = 0xFF;

  public static final int HAP_FRAME_CONFIGURATION = 0x30;
  public static final int HAP_FRAME_ROUTER_CONFIGURATION = 0x32;
  public static final int HAP_FRAME_LOG_MESSAGE = 0x34;

  public static final int HAP_FRAME_UNKNOWN = 0x00;

  // defines for frame header data types
  public static final int HEADER_DATA_FRAME_TYPE = 0xA1;
  public static final int HEADER_DATA_MIC = 0xA2;

  // defines for special frame data types
  public static final int FRAME_DATA_NONCE_HAP = 0xB1;
  public static final int FRAME_DATA_HAP_MIC = 0xB2;
  public static final int FRAME_DATA_ENC_WSKEY = 0xC1;
  public static final int FRAME_DATA_MIC_WSKEY = 0xC2;
  public static final int FRAME_DATA_NONCE_KS = 0xC3;
  public static final int FRAME_DATA_MIC_OTKEY = 0xC4;
  public static final int FRAME_DATA_OTKEY = 0xC5;
  public static final int FRAME_DATA_SGTIN_RFD = 0xC6;
  public static final int FRAME_DATA_CONFIRM = 0xD1;
  public static final int FRAME_DATA_PROTOCOL = 0xE1;
  public static final int FRAME_DATA_KEYPRESS = 0xF1;
  public static final int FRAME_DATA_FWINFO = 0xF2;
  public static final int FRAME_DATA_UPDATE = 0xF3;
  public static final int FRAME_DATA_PING = 0xF4;
  public static final int FRAME_DATA_PONG = 0xF5;
  public static final int FRAME_DATA_CONFIGURATION_COMMAND = 0xF6;
  public static final int FRAME_DATA_CONFIGURATION_DATA = 0xF7;

  /**
   * Indices into the two-element lists built by keyList. The start is inclusive and the end is
   * exclusive.
   */
  private static final int START_POS = 0;
  private static final int END_POS = 1;

  // Static data organization Structure Map
  private static HashMap<Integer, ArrayList<Integer>> DATA_STRUCTURE = initStruct();

  /**
   * Both values are read once at class load. If the property is missing, the text "undefined" is
   * sent as the URL in accept frames.
   */
  private static String fwUpdateURL = ServiceProperties.get("IPServices.Firmware.Update.URL", "undefined");
  private static int fwCheckInterval = ServiceProperties.getInt("IPServices.Firmware.Update.Interval", 12);

  private static SecureRandom random = new SecureRandom();

  /**
   * Create frame header which contains following elements in this order
   * 
   * <p/>
   * <ol>
   * <li>Type of Frame Byte 0</li>
   * <li>SGTIN Byte 1 - 12</li>
   * <li>Protocol Frame Number Byte 13 - 16</li>
   * <li>MIC Byte 17 - 20</li>
   * </ol>
   * 
   * @param type internal frame type
   * @param sgtin
   * @param frameCounter
   * @param mic
   * @return the frame header
   */
  public byte[] createFrameHeader(int type, byte[] sgtin, byte[] frameCounter, byte[] mic) {
    // Lengths are not checked. Only a 12-byte sgtin and a 4-byte counter and MIC give the 21-byte
    // header (1 + 12 + 4 + 4) that the DATA_STRUCTURE offsets assume.
    byte[] frameType = {
        getFrameType(type)
    };

    /*
     * Build resulting frames piece by piece
     * 
     * 1 byte + 12 bytes + 4 bytes + 4 bytes
     */

    byte[] firstPart = ArrayUtils.addAll(frameType, sgtin);
    byte[] secondPart = ArrayUtils.addAll(frameCounter, mic);
    return ArrayUtils.addAll(firstPart, secondPart);
  }

  /**
   * CREATE_WEBSOCKET_KEY_REQUEST Frame
   * 
   * Build Frame CREATE_WEBSOCKET_KEY_REQUEST of type HAP_FRAME_CONNECTION_REQUEST
   * 
   * @param sgtinAP
   * @param nonceA
   * @param nonceB
   * @return the request frame
   */
  public byte[] createAccessPointRequestFrame(byte[] sgtinAP, byte[] nonceA, byte[] nonceB) {

    byte[] header = createFrameHeader(HAP_FRAME_CONNECTION_REQUEST, sgtinAP, NOMIC, NOMIC);
    // When read back, bytes 21 to 34 are NONCE_HAP and 34 to 38 are HAP_MIC. nonceA must be 13
    // bytes and nonceB 4 bytes for these to line up.
    byte[] payload = ArrayUtils.addAll(nonceA, nonceB);
    byte[] frame = ArrayUtils.addAll(header, payload);

    return frame;
  }

  /**
   * ACKN_WEBSOCKET_KEY_REQUEST Frame
   * 
   * Build ACKN_WEBSOCKET_KEY_REQUEST of type HAP_FRAME_CONNECTION_ACCEPT
   * 
   * @param sgtinAP
   * @param ksEncWsk
   * @param ksEncWskMIC
   * @param nonceKS
   * @param otkEncWskMIC
   * @param oneTimeKey
   * @param sgtinRFD
   * @return the accept frame
   */
  public byte[] createAccessPointAcceptFrame(byte[] sgtinAP, byte[] ksEncWsk, byte[] ksEncWskMIC, byte[] nonceKS,
      byte[] otkEncWskMIC, byte[] oneTimeKey, byte[] sgtinRFD) {

    byte[] header = createFrameHeader(HAP_FRAME_CONNECTION_ACCEPT, sgtinAP, NOMIC, NOMIC);

    byte[] payloadA = ArrayUtils.addAll(ksEncWsk, ksEncWskMIC);
    byte[] payloadB = ArrayUtils.addAll(nonceKS, otkEncWskMIC);
    byte[] payloadC = ArrayUtils.addAll(oneTimeKey, sgtinRFD);

    /*
     * Build resulting frames piece by piece
     * 
     * Acces Point Payload contains the encrypted websocket key with its MIC, the key server nonce
     * with the one time key MIC, the one time key and the RFD SGTIN.
     * 
     * Acces Point firmware payload contains 1 Byte for firmware check interval, followed by the firmware update url
     */

    byte[] payloadFirstPart = ArrayUtils.addAll(payloadA, ArrayUtils.addAll(payloadB, payloadC));
    byte[] interval = ByteArrayUtils.getBytes(fwCheckInterval, 1);
    // String.getBytes() with no argument uses the platform default charset.
    byte[] payloadSecondPart = ArrayUtils.addAll(interval, fwUpdateURL.getBytes());
    byte[] payloadAllParts = ArrayUtils.addAll(payloadFirstPart, payloadSecondPart);

    byte[] frame = ArrayUtils.addAll(header, payloadAllParts);

    return frame;
  }

  /**
   * CONFIRM_WEBSOCKET_KEY_REQUEST Frame
   * 
   * Build CONFIRM_WEBSOCKET_KEY_REQUEST which is of type HAP_FRAME_CONNECTION_CONFIRM
   * 
   * @param sgtinAP
   * @param payload
   * @param frameCounter
   * @param mic
   * @return the confirm frame
   */
  public byte[] createAccessPointConfirmFrame(byte[] sgtinAP, byte[] payload, byte[] frameCounter, byte[] mic) {

    byte[] header = createFrameHeader(HAP_FRAME_CONNECTION_CONFIRM, sgtinAP, frameCounter, mic);

    return ArrayUtils.addAll(header, payload);
  }

  /**
   * Build Frame with payload data, with the given internalFrameType
   * 
   * @param internalFrameType
   * @param sgtinAP
   * @param payload
   * @param frameCounter
   * @param mic
   * @return the frame
   */
  public byte[] createAccessPointFrame(int internalFrameType, byte[] sgtinAP, byte[] payload, byte[] frameCounter,
      byte[] mic) {

    byte[] header = createFrameHeader(internalFrameType, sgtinAP, frameCounter, mic);
    byte[] frame = ArrayUtils.addAll(header, payload);

    return frame;
  }

  /**
   * Build Frame with payload data, with internalFrameType HAP_FRAME_PROTOCOL
   * 
   * @param sgtinAP
   * @param payload
   * @param frameCounter
   * @param mic
   * @return the protocol frame
   */
  public byte[] createAccessPointProtocolFrame(byte[] sgtinAP, byte[] payload, byte[] frameCounter, byte[] mic) {

    byte[] header = createFrameHeader(HAP_FRAME_PROTOCOL, sgtinAP, frameCounter, mic);
    byte[] frame = ArrayUtils.addAll(header, payload);

    return frame;
  }

  /**
   * Build Frame HAP_FRAME_PERFORM_UPDATE
   * 
   * @param sgtinAP
   * @param payload
   * @param frameCounter
   * @param mic
   * @return the update frame
   */
  public byte[] createAccessPointUpdateFirmwareFrame(byte[] sgtinAP, byte[] payload, byte[] frameCounter, byte[] mic) {

    byte[] header = createFrameHeader(HAP_FRAME_PERFORM_UPDATE, sgtinAP, frameCounter, mic);

    return ArrayUtils.addAll(header, payload);
  }

  /**
   * Build AccessPointPingFrame
   * 
   * @param sgtinAP
   * @param payload
   * @param frameCounter
   * @param mic
   * @return the ping frame
   */
  public byte[] createAccessPointPingFrame(byte[] sgtinAP, byte[] payload, byte[] frameCounter, byte[] mic) {

    byte[] header = createFrameHeader(HAP_FRAME_PING, sgtinAP, frameCounter, mic);

    return ArrayUtils.addAll(header, payload);
  }

  /**
   * Checks if received frame is of type HAP_FRAME_CONNECTION_REQUEST
   * 
   * @param receivedFrame
   * @return true for a connection request
   */
  public static boolean isAccessPointConnectionRequest(byte[] receivedFrame) {

    // Only the first byte is checked, so a one-byte request returns true. Callers must expect
    // getDataFromFrame to reject short requests.
    if (receivedFrame == null || receivedFrame.length == 0) {
      return false;
    }

    int frameType = getFrameType(receivedFrame[0]);
    if (frameType == HAP_FRAME_CONNECTION_REQUEST) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Get single data field, defined through data type
   * 
   * For example, Nonce has start and end pos in 'receivedFrame'.
   * 
   * There are defined some persistent sized blocks.
   * 
   * @param receivedFrame
   * @param dataType
   * @return the extracted data
   */
  public static byte[] getDataFromFrame(byte[] receivedFrame, int dataType) {

    // dataType must be a key added in initStruct. For any other value get returns null, and
    // unboxing it throws NullPointerException.
    int startPos = DATA_STRUCTURE.get(dataType).get(START_POS);
    int endPos;

    // protocol and configuration data fields are variable sized.
    if (dataType == FRAME_DATA_PROTOCOL || dataType == FRAME_DATA_CONFIGURATION_DATA) {
      /*
       * end pos is always length of 'receivedFrame'
       */
      endPos = receivedFrame.length;
    } else {
      endPos = DATA_STRUCTURE.get(dataType).get(END_POS);
    }

    // For variable fields the stored end of 99 is ignored. A 30-byte protocol frame yields bytes
    // 21 to 30, which is 9 bytes. A frame of exactly 21 bytes yields an empty array, and a shorter
    // one throws.
    if (endPos > receivedFrame.length || startPos > endPos) {
      throw new IllegalArgumentException("Frame of length " + receivedFrame.length
          + " does not contain data field 0x" + Integer.toHexString(dataType));
    }

    // The end is exclusive. For example, NONCE_HAP 21 to 34 yields 13 bytes.
    byte[] extractedData = Arrays.copyOfRange(receivedFrame, startPos, endPos);

    return extractedData;
  }

  /**
   * 
   * Get frame type, defined through internal frame type definitions
   * 
   * @param type
   * @return the frame type byte
   */
  public static byte getFrameType(int type) {
    Byte frameType;
    switch (type) {
      case HAP_FRAME_CONNECTION_REQUEST:
        frameType = FRAME_TYPE_CONNECTION_REQUEST;
        break;
      case HAP_FRAME_CONNECTION_ACCEPT:
        frameType = FRAME_TYPE_CONNECTION_ACCEPT;
        break;
      case HAP_FRAME_CONNECTION_CONFIRM:
        frameType = FRAME_TYPE_CONNECTION_CONFIRM;
        break;
      case HAP_FRAME_FIRMWARE_INFO:
        frameType = FRAME_TYPE_VERSION_INFO;
        break;
      case HAP_FRAME_PING:
        frameType = FRAME_TYPE_PING;
        break;
      case HAP_FRAME_PONG:
        frameType = FRAME_TYPE_PONG;
        break;
      case HAP_FRAME_PROTOCOL:
        frameType = FRAME_TYPE_PROTOCOL_FRAME;
        break;
      case HAP_FRAME_KEY_VISUAL_PRESS:
        frameType = FRAME_TYPE_KEY_VISUAL_KEY_PRESS;
        break;
      case HAP_FRAME_PERFORM_UPDATE:
        frameType = FRAME_TYPE_UPDATE_FIRMWARE;
        break;
      case HAP_FRAME_CONFIGURATION:
        frameType = FRAME_TYPE_CONFIGURATION;
        break;
      case HAP_FRAME_ROUTER_CONFIGURATION:
        frameType = FRAME_TYPE_ROUTER_CONFIGURATION;
        break;
      case HAP_FRAME_LOG_MESSAGE:
        frameType = FRAME_TYPE_LOG_MESSAGE;
        break;
      // 0xFF matches no FRAME_TYPE_* value, so getFrameType(byte) maps it back to
      // HAP_FRAME_UNKNOWN.
      default:
        frameType = (byte) 0xFF;
    }

    return frameType;
  }

  /**
   * Get internal frame type defined by byte param
   * 
   * @param type
   * @return the internal frame type
   */
  public static int getFrameType(byte type) {
    int frameType;
    // The overload is chosen by argument type: a byte such as receivedFrame[0] selects this one.
    // 0xc7 is negative as a byte, and it matches only because both sides are bytes.
    switch (type) {
      case FRAME_TYPE_CONNECTION_REQUEST:
        frameType = HAP_FRAME_CONNECTION_REQUEST;
        break;
      case FRAME_TYPE_CONNECTION_ACCEPT:
        frameType = HAP_FRAME_CONNECTION_ACCEPT;
        break;
      case FRAME_TYPE_CONNECTION_CONFIRM:
        frameType = HAP_FRAME_CONNECTION_CONFIRM;
        break;
      case FRAME_TYPE_VERSION_INFO:
        frameType = HAP_FRAME_FIRMWARE_INFO;
        break;
      case FRAME_TYPE_PING:
        frameType = HAP_FRAME_PING;
        break;
      case FRAME_TYPE_PONG:
        frameType = HAP_FRAME_PONG;
        break;
      case FRAME_TYPE_PROTOCOL_FRAME:
        frameType = HAP_FRAME_PROTOCOL;
        break;
      case FRAME_TYPE_KEY_VISUAL_KEY_PRESS:
        frameType = HAP_FRAME_KEY_VISUAL_PRESS;
        break;
      case FRAME_TYPE_UPDATE_FIRMWARE:
        frameType = HAP_FRAME_PERFORM_UPDATE;
        break;
      case FRAME_TYPE_CONFIGURATION:
        frameType = HAP_FRAME_CONFIGURATION;
        break;
      case FRAME_TYPE_ROUTER_CONFIGURATION:
        frameType = HAP_FRAME_ROUTER_CONFIGURATION;
        break;
      case FRAME_TYPE_LOG_MESSAGE:
        frameType = HAP_FRAME_LOG_MESSAGE;
        break;
      default:
        frameType = HAP_FRAME_UNKNOWN;
    }

    return frameType;
  }

  /**
   * Creates an ArrayList with start and end position for an specific data section
   * 
   * @param valueA
   * @param valueB
   * @return Data structure from start position to end position
   */
  private static ArrayList<Integer> keyList(int valueA, int valueB) {
    ArrayList<Integer> values = new ArrayList<>();
    values.add(valueA);
    values.add(valueB);

    return values;
  }

  /**
   * Creates payload for PING command.
   * 
   * @param sgtin
   * @param sgtinCrrfdBytes
   * @return 4 random bytes followed by sgtinCrrfdBytes
   */
  public static byte[] createPINGPayload(String sgtin, byte[] sgtinCrrfdBytes) {
    // The result is 4 + sgtinCrrfdBytes.length bytes. The random prefix comes from the shared
    // SecureRandom.
    byte[] ivBytes = new byte[4];
    random.nextBytes(ivBytes);

    return ArrayUtils.addAll(ivBytes, sgtinCrrfdBytes);
  }

  /**
   * Static initialization of common data types via HashMap
   * 
   * @return Data organization HashMap
   */
  private static HashMap<Integer, ArrayList<Integer>> initStruct() {
    // Ranges from byte 21 onward overlap because each frame type has its own payload layout. A
    // field is meaningful only in frames of its own type.
    HashMap<Integer, ArrayList<Integer>> dataStructure = new HashMap<Integer, ArrayList<Integer>>();
    dataStructure.put(HEADER_DATA_FRAME_TYPE, keyList(0, 1));
    dataStructure.put(HEADER_DATA_MIC, keyList(17, 21));
    dataStructure.put(FRAME_DATA_NONCE_HAP, keyList(21, 34));
    dataStructure.put(FRAME_DATA_HAP_MIC, keyList(34, 38));
    dataStructure.put(FRAME_DATA_ENC_WSKEY, keyList(21, 37));
    dataStructure.put(FRAME_DATA_MIC_WSKEY, keyList(37, 41));
    dataStructure.put(FRAME_DATA_NONCE_KS, keyList(41, 54));
    dataStructure.put(FRAME_DATA_MIC_OTKEY, keyList(54, 58));
    dataStructure.put(FRAME_DATA_OTKEY, keyList(58, 74));
    dataStructure.put(FRAME_DATA_SGTIN_RFD, keyList(74, 86));
    // 19 bytes, from 21 to 40.
    dataStructure.put(FRAME_DATA_CONFIRM, keyList(21, 40));
    dataStructure.put(FRAME_DATA_PROTOCOL, keyList(21, 99));
    dataStructure.put(FRAME_DATA_KEYPRESS, keyList(21, 22));
    dataStructure.put(FRAME_DATA_FWINFO, keyList(21, 37));
    dataStructure.put(FRAME_DATA_UPDATE, keyList(21, 37));
    dataStructure.put(FRAME_DATA_PING, keyList(21, 37));
    dataStructure.put(FRAME_DATA_PONG, keyList(21, 37));
    // A configuration frame carries a one-byte command at byte 21. Its data runs from byte 22 to
    // the end of the frame, and the 99 stored for it is never used.
    dataStructure.put(FRAME_DATA_CONFIGURATION_COMMAND, keyList(21, 22));
    dataStructure.put(FRAME_DATA_CONFIGURATION_DATA, keyList(22, 99));
    return dataStructure;
  }
}
