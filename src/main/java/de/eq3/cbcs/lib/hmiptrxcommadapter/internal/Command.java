package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.commdevice.FrameCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The command a subsystem sent last (or is building): its frame content and the subsystem it belongs to.
 */
public class Command {

	/** Subsystem value of a command that was never sent or was answered already. */
	static final byte NO_SUBSYSTEM = (byte) 0xFF;

	private final ByteBuffer message = ByteBuffer.allocate(FrameCodec.MAX_CONTENT_LENGTH);

	private byte subsystem = NO_SUBSYSTEM;

	/**
	 * Creates an empty command.
	 */
	public Command() {
	}

	/**
	 * @return the buffer the frame content is written to: subsystem, sequence number, command, payload
	 */
	public ByteBuffer getMessage() {
		return message;
	}

	/**
	 * @return the subsystem of the pending command, or 0xFF if no command is pending
	 */
	public byte getSubsystem() {
		return subsystem;
	}

	/**
	 * @return the command code of the pending command (the third content byte)
	 */
	public byte getCommandCode() {
		return message.position() > 2 ? message.get(2) : 0;
	}

	/**
	 * @return the content written so far
	 */
	public byte[] getContent() {
		return Arrays.copyOf(message.array(), message.position());
	}

	/**
	 * Empties the buffer for a new command of a subsystem.
	 */
	void reset(byte subsystemType) {
		message.clear();
		subsystem = subsystemType;
	}

	/**
	 * Marks the command as answered, so that a repeated answer is not taken.
	 */
	void answered() {
		subsystem = NO_SUBSYSTEM;
	}
}
