package de.eq3.tools.liblandevice;

import de.eq3.tools.liblandevice.utils.DeviceConfigurationParameter;
import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The commands of the LAN device protocol (see the package description) to one discovered device. Each call sends
 * one request and waits for its answer up to the timeout; it returns false (and changes nothing) on a timeout, an
 * answer other than OK, an answer that does not open under the device's key, or if no key is set for a sealed
 * command. What a call reads goes into the {@link UdpDevice}.
 */
public class LanDeviceUtils {

	/**
	 * The first four bytes of every request and answer.
	 */
	static final byte[] MAGIC = { 'e', 'Q', '3', 'L' };
	/**
	 * Commands with bit 0x40 (SEALED) set carry an AES-GCM sealed body and need the device's key.
	 * DISCOVER and GET_RUNTIME_IP_CONFIGURATION do not have it.
	 */
	static final byte DISCOVER = 0x01, GET_RUNTIME_IP_CONFIGURATION = 0x02, GET_IP_CONFIGURATION = 0x41,
			SET_IP_CONFIGURATION = 0x42, GET_PARAMETER_DESCRIPTIONS = 0x43, GET_PARAMETER = 0x44, SET_PARAMETERS = 0x45,
			REBOOT = 0x46, FACTORY_RESET = 0x47;
	/**
	 * An answer carries the request command with bit 0x80 set, followed by a status byte that is
	 * OK (0) on success.
	 */
	static final byte ANSWER = (byte) 0x80, SEALED = 0x40, OK = 0;
	/**
	 * Header: 4 magic bytes + 1 command byte + 4 id bytes = 9. 65507 is the largest UDP payload
	 * over IPv4 (65535 − 20 IP − 8 UDP).
	 */
	static final int HEADER_LENGTH = 9, IV_LENGTH = 12, MAX_DATAGRAM = 65507;
	static final SecureRandom RANDOM = new SecureRandom();

	private final int timeoutMs;
	private final DatagramSocket socket;

	/**
	 * Opens the UDP socket for the requests.
	 *
	 * @param timeoutMs
	 *            how long a call waits for the answer, in ms
	 * @throws IOException
	 *             if no socket can be opened
	 */
	public LanDeviceUtils(int timeoutMs) throws IOException {
		this.timeoutMs = timeoutMs;
		// One socket serves all calls, which is why request is synchronized; otherwise concurrent
		// calls could read each other's answers.
		this.socket = new DatagramSocket();
	}

	/**
	 * Reads the IP configuration the device uses (needs no key) into {@link UdpDevice#getRuntimeIPConfiguration()}.
	 *
	 * @param device
	 *            the device
	 * @return whether it was read
	 */
	public boolean getRuntimeIPConfiguration(UdpDevice device) {
		ByteBuffer answer = request(device, GET_RUNTIME_IP_CONFIGURATION, new byte[0]);
		IPConfiguration configuration = answer != null ? readIPConfiguration(answer) : null;
		if (configuration != null) {
			device.setRuntimeIPConfiguration(configuration);
		}
		return configuration != null;
	}

	/**
	 * Reads the stored IP configuration (sealed) into {@link UdpDevice#getIpConfiguration()}; false also tells that
	 * the device's key is wrong.
	 *
	 * @param device
	 *            the device, with its key
	 * @return whether it was read
	 */
	public boolean getIPConfiguration(UdpDevice device) {
		ByteBuffer answer = request(device, GET_IP_CONFIGURATION, new byte[0]);
		IPConfiguration configuration = answer != null ? readIPConfiguration(answer) : null;
		if (configuration != null) {
			device.setIpConfiguration(configuration);
		}
		return configuration != null;
	}

	/**
	 * Stores an IP configuration in the device (sealed); it takes effect when the device restarts.
	 *
	 * @param device
	 *            the device, with its key
	 * @param configuration
	 *            the IPv4 configuration
	 * @return whether the device took it
	 */
	public boolean setIPConfiguration(UdpDevice device, IPConfiguration configuration) {
		// All three addresses must be IPv4, so each getAddress gives exactly 4 bytes for the
		// 13-byte body.
		if (configuration == null || !(configuration.getIpAddress() instanceof Inet4Address)
				|| !(configuration.getNetmask() instanceof Inet4Address)
				|| !(configuration.getGateway() instanceof Inet4Address)) {
			return false;
		}
		// Body: address, netmask and gateway (4 bytes each) plus a DHCP flag byte = 13.
		ByteBuffer body = ByteBuffer.allocate(13).put(configuration.getIpAddress().getAddress())
				.put(configuration.getNetmask().getAddress()).put(configuration.getGateway().getAddress())
				.put((byte) (configuration.isDhcp() ? 1 : 0));
		if (request(device, SET_IP_CONFIGURATION, body.array()) == null) {
			return false;
		}
		// The device object is updated only after the device answered OK.
		device.setIpConfiguration(configuration);
		return true;
	}

	/**
	 * Reads the descriptions of the device's configuration parameters (sealed) into
	 * {@link UdpDevice#getConfigurationParameterDescriptions()}, replacing the ones read before.
	 *
	 * @param device
	 *            the device, with its key
	 * @return whether they were read
	 */
	public boolean getDeviceConfigurationParameterDescription(UdpDevice device) {
		ByteBuffer answer = request(device, GET_PARAMETER_DESCRIPTIONS, new byte[0]);
		if (answer == null) {
			return false;
		}
		Map<String, DeviceConfigurationParameter> descriptions = new LinkedHashMap<>();
		try {
			// The count is an unsigned 16-bit value, so 0xFFFF reads as 65535, not −1. Each entry
			// is an id string, a name string and a type byte.
			for (int count = answer.getShort() & 0xFFFF; count > 0; count--) {
				String id = readString(answer), name = readString(answer);
				descriptions.put(id, new DeviceConfigurationParameter(name, dataType(answer.get())));
			}
		} catch (BufferUnderflowException | IllegalArgumentException e) {
			return false;
		}
		// Replaced only after the whole answer parsed.
		device.getConfigurationParameterDescriptions().clear();
		device.getConfigurationParameterDescriptions().putAll(descriptions);
		return true;
	}

	/**
	 * Reads the value of one configuration parameter (sealed) into {@link UdpDevice#getConfigurationParameter()}.
	 *
	 * @param device
	 *            the device, with its key
	 * @param parameterId
	 *            the parameter's id
	 * @return whether it was read
	 */
	public boolean getDeviceConfigurationParameter(UdpDevice device, String parameterId) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeString(body, parameterId);
		ByteBuffer answer = request(device, GET_PARAMETER, body.toByteArray());
		if (answer == null) {
			return false;
		}
		try {
			device.getConfigurationParameter().put(parameterId, readValue(answer));
			return true;
		} catch (BufferUnderflowException | IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Sets configuration parameters (sealed), all or none; they take effect when the device restarts.
	 *
	 * @param device
	 *            the device, with its key
	 * @param values
	 *            the new values (String or Integer) by parameter id
	 * @return whether the device took them
	 */
	public boolean setDeviceConfigurationParameter(UdpDevice device, Map<String, Object> values) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The entry count goes out as two big-endian bytes; write(int) keeps the low 8 bits. For
		// example, 300 entries give 0x01 0x2C.
		body.write(values.size() >> 8);
		body.write(values.size());
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			// A null key or a value of another type ends the call before anything is sent.
			if (entry.getKey() == null || !(entry.getValue() instanceof String || entry.getValue() instanceof Integer)) {
				return false;
			}
			writeString(body, entry.getKey());
			if (entry.getValue() instanceof String) {
				// Type codes 0 (string) and 1 (integer) are the ones dataType reads.
				body.write(0);
				writeString(body, (String) entry.getValue());
			} else {
				body.write(1);
				// The integer goes out as 4 big-endian bytes.
				body.write(ByteBuffer.allocate(4).putInt((Integer) entry.getValue()).array(), 0, 4);
			}
		}
		if (request(device, SET_PARAMETERS, body.toByteArray()) == null) {
			return false;
		}
		// Stored locally only after the device confirmed.
		device.getConfigurationParameter().putAll(values);
		return true;
	}

	/**
	 * Restarts the device (sealed), which then works with its stored configuration.
	 *
	 * @param device
	 *            the device, with its key
	 * @return whether the device confirmed
	 */
	public boolean startReboot(UdpDevice device) {
		return request(device, REBOOT, new byte[0]) != null;
	}

	/**
	 * Resets the device to its factory configuration (sealed) and restarts it.
	 *
	 * @param device
	 *            the device, with its key
	 * @return whether the device confirmed
	 */
	public boolean startFactoryReset(UdpDevice device) {
		return request(device, FACTORY_RESET, new byte[0]) != null;
	}

	/**
	 * Sends a request to the device and waits for its answer.
	 *
	 * @return the (opened) body of an OK answer, null on timeout, failure, another status or a missing key
	 */
	private synchronized ByteBuffer request(UdpDevice device, byte command, byte[] body) {
		byte[] key = device.getAesKey();
		// Whether the body is sealed follows from the command's SEALED bit alone.
		boolean sealed = (command & SEALED) != 0;
		if (sealed && key == null) {
			return null;
		}
		// A random id ties the answer to this request; datagrams with another id are skipped.
		int id = RANDOM.nextInt();
		try {
			byte[] header = header(command, id);
			// Sealed request: header | IV | ciphertext with tag. The header is the associated
			// data, so a changed header fails to open.
			byte[] data = concat(header, sealed ? seal(key, header, body) : body);
			socket.send(new DatagramPacket(data, data.length, device.getAddress()));
			// One deadline covers all received datagrams, so stray packets do not stretch the
			// wait.
			long deadline = System.currentTimeMillis() + timeoutMs;
			byte[] buffer = new byte[MAX_DATAGRAM];
			for (long left; (left = deadline - System.currentTimeMillis()) > 0;) {
				// The loop guarantees left > 0, so the timeout is never 0, which would wait
				// without limit.
				socket.setSoTimeout((int) left);
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				ByteBuffer answer = answer(packet, command, id);
				// Drops datagrams that are not this answer or that come from another address than
				// the device's.
				if (answer == null || !packet.getSocketAddress().equals(device.getAddress())) {
					continue;
				}
				// Any status other than OK ends the call without waiting for more.
				if (answer.get() != OK) {
					return null;
				}
				if (!sealed) {
					return answer.slice();
				}
				// For an answer, the associated data is the header plus the status byte (10
				// bytes); the sealed part follows.
				byte[] opened = open(key, Arrays.copyOf(buffer, HEADER_LENGTH + 1),
						Arrays.copyOfRange(buffer, HEADER_LENGTH + 1, packet.getLength()));
				// A failed tag check is treated like no answer.
				return opened != null ? ByteBuffer.wrap(opened) : null;
			}
		} catch (SocketTimeoutException e) {
			// no answer
		} catch (IOException | GeneralSecurityException e) {
			// not sent or not received
		}
		return null;
	}

	/** The request header: magic, command, request id. */
	static byte[] header(byte command, int id) {
		// Example: command 0x41 and id 0x01020304 give 65 51 33 4C 41 01 02 03 04; the id is
		// big-endian.
		return ByteBuffer.allocate(HEADER_LENGTH).put(MAGIC).put(command).putInt(id).array();
	}

	/**
	 * @return the datagram, positioned at the status, if it is the answer to the request with this command and id,
	 *         else null
	 */
	static ByteBuffer answer(DatagramPacket packet, byte command, int id) {
		ByteBuffer answer = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
		// The length check comes first so the reads below cannot run past a short datagram; at
		// least header plus status (10 bytes) is needed.
		if (packet.getLength() < HEADER_LENGTH + 1 || answer.getInt() != ByteBuffer.wrap(MAGIC).getInt()
				|| answer.get() != (byte) (command | ANSWER) || answer.getInt() != id) {
			return null;
		}
		return answer;
	}

	/** IV | AES-GCM of the plain data under the key, with the header as associated data. */
	static byte[] seal(byte[] key, byte[] header, byte[] plain) throws GeneralSecurityException {
		// A fresh random IV for every message; GCM must not reuse an IV under the same key.
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
		// A 128-bit tag means doFinal appends 16 bytes. The sealed length is 12 + plain length +
		// 16, so an empty body seals to 28 bytes.
		gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		gcm.updateAAD(header);
		return concat(iv, gcm.doFinal(plain));
	}

	/** The inverse of {@link #seal}; null if the data does not open under the key. */
	static byte[] open(byte[] key, byte[] header, byte[] sealed) {
		// Shorter than IV plus tag cannot be a sealed message.
		if (sealed.length < IV_LENGTH + 16) {
			return null;
		}
		try {
			Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
			// The IV is the first 12 bytes of the sealed data.
			gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					new GCMParameterSpec(128, sealed, 0, IV_LENGTH));
			gcm.updateAAD(header);
			return gcm.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	static byte[] concat(byte[] first, byte[] second) {
		byte[] joined = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}

	static String readString(ByteBuffer buffer) {
		// Length prefix: unsigned 16-bit big-endian, written the same way by writeString.
		byte[] text = new byte[buffer.getShort() & 0xFFFF];
		buffer.get(text);
		return new String(text, StandardCharsets.UTF_8);
	}

	static void writeString(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// Two-byte big-endian length; for example, 5 UTF-8 bytes give 0x00 0x05.
		out.write(bytes.length >> 8);
		out.write(bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	private static Object readValue(ByteBuffer buffer) {
		// A type byte, then the value. An unknown type throws IllegalArgumentException, which the
		// callers turn into false.
		return dataType(buffer.get()) == DeviceConfigurationParameter.DataType.STRING ? readString(buffer)
				: (Object) buffer.getInt();
	}

	private static DeviceConfigurationParameter.DataType dataType(byte code) {
		switch (code) {
		case 0:
			return DeviceConfigurationParameter.DataType.STRING;
		case 1:
			return DeviceConfigurationParameter.DataType.INTEGER;
		default:
			throw new IllegalArgumentException("Unknown data type " + code);
		}
	}

	/** @return the IP configuration at the buffer's position, null if malformed */
	private static IPConfiguration readIPConfiguration(ByteBuffer buffer) {
		try {
			// Arguments are evaluated left to right: address, netmask, gateway, then the DHCP
			// flag, the order setIPConfiguration writes.
			return new IPConfiguration(address(buffer), address(buffer), address(buffer), buffer.get() != 0);
		} catch (BufferUnderflowException | IOException e) {
			return null;
		}
	}

	/**
	 * Always 4 bytes, so only IPv4 addresses are read.
	 */
	private static InetAddress address(ByteBuffer buffer) throws IOException {
		byte[] address = new byte[4];
		buffer.get(address);
		return InetAddress.getByAddress(address);
	}
}
