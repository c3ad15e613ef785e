package de.eq3.cbcs.lib.nrjavaserialdevice;

import de.eq3.cbcs.lib.commdevice.FrameCodec;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.commdevice.ICommDeviceFrameListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A radio module on a serial port (115200 baud, 8N1, no flow control), opened through NRJavaSerial. A reader thread
 * splits the incoming bytes into frames ({@link FrameCodec}) and hands each frame's content to the listener.
 */
public class SerialCommDevice implements ICommDevice {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(SerialCommDevice.class);

	/** NRJavaSerial only opens ports it enumerates; this property adds ports by path (separated by ':'). */
	private static final String SERIAL_PORTS_PROPERTY = "gnu.io.rxtx.SerialPorts";

	private static final int BAUD_RATE = 115200;

	private static final int OPEN_TIMEOUT_MILLIS = 2000;

	private static final int READ_TIMEOUT_MILLIS = 200;

	private final String portName;

	private final SerialPort serialPort;

	private final InputStream in;

	private final OutputStream out;

	private final Thread readerThread;

	private volatile ICommDeviceFrameListener frameListener;

	private volatile boolean running = true;

	/**
	 * Opens the serial port and starts reading.
	 *
	 * @param portName
	 *            the device path, e.g. /dev/ttyUSB0, /dev/pts/5 or a symbolic link to one
	 * @throws IOException
	 *             if the port does not exist, is in use or cannot be set up
	 */
	public SerialCommDevice(String portName) throws IOException {
		this.portName = portName;
		try {
			this.serialPort = (SerialPort) getPortIdentifier(portName).open(SerialCommDevice.class.getSimpleName(),
					OPEN_TIMEOUT_MILLIS);
		} catch (PortInUseException e) {
			throw new IOException("Serial port " + portName + " is in use", e);
		}
		try {
			serialPort.setSerialPortParams(BAUD_RATE, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			serialPort.enableReceiveTimeout(READ_TIMEOUT_MILLIS);
			this.in = serialPort.getInputStream();
			this.out = serialPort.getOutputStream();
		} catch (UnsupportedCommOperationException | IOException e) {
			serialPort.close();
			throw new IOException("Serial port " + portName + " cannot be set up", e);
		}
		this.readerThread = new Thread(this::readFrames, "SerialCommDevice " + portName);
		this.readerThread.start();
		logger.info("Serial port {} opened", portName);
	}

	private static synchronized CommPortIdentifier getPortIdentifier(String portName) throws IOException {
		if (!new File(portName).exists()) {
			throw new IOException("Serial port " + portName + " does not exist");
		}
		String ports = System.getProperty(SERIAL_PORTS_PROPERTY, "");
		if (!Arrays.asList(ports.split(":")).contains(portName)) {
			System.setProperty(SERIAL_PORTS_PROPERTY, ports.isEmpty() ? portName : ports + ":" + portName);
		}
		try {
			return CommPortIdentifier.getPortIdentifier(portName);
		} catch (NoSuchPortException e) {
			throw new IOException("Serial port " + portName + " not found", e);
		}
	}

	/**
	 * @return the device path this port was opened with
	 */
	public String getPortName() {
		return portName;
	}

	@Override
	public void setFrameListener(ICommDeviceFrameListener listener) {
		this.frameListener = listener;
	}

	@Override
	public void sendFrame(byte[] content) throws IOException {
		byte[] frame = FrameCodec.encode(content);
		synchronized (out) {
			out.write(frame);
			out.flush();
		}
	}

	@Override
	public void close() {
		if (!running) {
			return;
		}
		running = false;
		try {
			readerThread.join(2 * READ_TIMEOUT_MILLIS + 100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		serialPort.close();
		logger.info("Serial port {} closed", portName);
	}

	private void readFrames() {
		FrameCodec codec = new FrameCodec(portName);
		byte[] data = new byte[FrameCodec.MAX_CONTENT_LENGTH];
		while (running) {
			int read;
			try {
				read = in.read(data);
			} catch (IOException e) {
				if (running) {
					logger.error("Serial port " + portName + ": read failed", e);
					sleepAfterFailure();
				}
				continue;
			}
			if (read < 0) {
				sleepAfterFailure();
				continue;
			}
			for (byte[] content : codec.decode(data, 0, read)) {
				ICommDeviceFrameListener listener = frameListener;
				if (listener == null) {
					continue;
				}
				try {
					listener.frameReceived(content);
				} catch (RuntimeException e) {
					logger.error("Serial port " + portName + ": frame listener failed", e);
				}
			}
		}
	}

	private void sleepAfterFailure() {
		try {
			Thread.sleep(READ_TIMEOUT_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			running = false;
		}
	}
}
