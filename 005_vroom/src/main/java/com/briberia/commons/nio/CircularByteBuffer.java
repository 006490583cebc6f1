package com.briberia.commons.nio;

/**
 * A fixed-size ring of bytes: writers append at the write index, readers take
 * contiguous runs from the read index straight out of {@link #getData()} and then
 * {@link #consume(int)} them. Shorts and ints are written big-endian, as
 * {@link java.nio.ByteBuffer} reads them by default.
 * <p>
 * Not synchronized: callers lock the buffer itself, which they also use as their
 * wait/notify monitor.
 */
public class CircularByteBuffer {

	/**
	 * Thrown when a write does not fit in the room left.
	 */
	public static class BufferException extends Exception {
		private static final long serialVersionUID = 1L;

		public BufferException(String message) {
			super(message);
		}
	}

	private final byte[] data;
	private int readIndex;
	private int available;

	public CircularByteBuffer(int capacity) {
		data = new byte[capacity];
	}

	/** Number of bytes written and not yet consumed. */
	public int available() {
		return available;
	}

	/** Number of bytes that can still be written. */
	public int getWriteCapacity() {
		return data.length - available;
	}

	/** The backing array; read from {@link #getReadIndex()} for {@link #getReadLength()} bytes. */
	public byte[] getData() {
		return data;
	}

	public int getReadIndex() {
		return readIndex;
	}

	/** Readable bytes from the read index up to the end of the array or of the data, whichever comes first. */
	public int getReadLength() {
		return Math.min(available, data.length - readIndex);
	}

	/**
	 * Drops <code>length</code> bytes from the read side.
	 *
	 * @throws IllegalArgumentException if fewer bytes are available
	 */
	public void consume(int length) {
		if (length < 0 || length > available) {
			throw new IllegalArgumentException("Cannot consume " + length + " bytes, " + available + " available");
		}
		readIndex = (readIndex + length) % data.length;
		available -= length;
	}

	/** Empties the buffer. */
	public void reset() {
		readIndex = 0;
		available = 0;
	}

	public void writeByte(byte value) throws BufferException {
		ensureCapacity(1);
		put(value);
	}

	public void writeShort(short value) throws BufferException {
		ensureCapacity(2);
		put((byte) (value >> 8));
		put((byte) value);
	}

	public void writeInt(int value) throws BufferException {
		ensureCapacity(4);
		put((byte) (value >> 24));
		put((byte) (value >> 16));
		put((byte) (value >> 8));
		put((byte) value);
	}

	/** Writes <code>count</code> times the same byte. */
	public void writeFill(byte value, int count) throws BufferException {
		ensureCapacity(count);
		for (int i = 0; i < count; i++) {
			put(value);
		}
	}

	private void ensureCapacity(int length) throws BufferException {
		if (length > getWriteCapacity()) {
			throw new BufferException("Buffer full: " + length + " bytes to write, room for " + getWriteCapacity());
		}
	}

	private void put(byte value) {
		data[(readIndex + available) % data.length] = value;
		available++;
	}
}
