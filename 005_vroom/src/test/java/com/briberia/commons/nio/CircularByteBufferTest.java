package com.briberia.commons.nio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * The event queue of a head connection: 10-byte commands written big-endian, read back in runs.
 */
class CircularByteBufferTest {

	@Test
	void commandWrittenAcrossTheEndIsReadBackWhole() throws Exception {
		CircularByteBuffer buffer = new CircularByteBuffer(16);
		buffer.writeFill((byte) 0, 12);
		buffer.consume(12);

		buffer.writeByte((byte) 3);
		buffer.writeShort((short) 640);
		buffer.writeShort((short) -2);
		buffer.writeByte((byte) 1);
		buffer.writeInt(0x12345678);
		assertEquals(10, buffer.available());
		assertEquals(4, buffer.getReadLength());

		ByteBuffer command = ByteBuffer.allocate(10);
		while (command.position() < 10) {
			int length = Math.min(10 - command.position(), buffer.getReadLength());
			command.put(buffer.getData(), buffer.getReadIndex(), length);
			buffer.consume(length);
		}
		assertEquals(3, command.get(0));
		assertEquals(640, command.getShort(1));
		assertEquals(-2, command.getShort(3));
		assertEquals(1, command.get(5));
		assertEquals(0x12345678, command.getInt(6));
		assertEquals(0, buffer.available());
		assertEquals(16, buffer.getWriteCapacity());
	}

	@Test
	void writeThatDoesNotFitIsRefusedWhole() throws Exception {
		CircularByteBuffer buffer = new CircularByteBuffer(10);
		buffer.writeFill((byte) 7, 8);
		assertThrows(CircularByteBuffer.BufferException.class, () -> buffer.writeInt(1));
		assertEquals(8, buffer.available());
		buffer.reset();
		assertEquals(10, buffer.getWriteCapacity());
	}
}
