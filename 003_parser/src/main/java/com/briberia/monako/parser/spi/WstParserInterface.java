package com.briberia.monako.parser.spi;

/**
 * Teletext subtitle parser: one 42-byte packet per parse call.
 */
public interface WstParserInterface {

	void init(TextParserCallback callback);

	/**
	 * @param buf buffer holding the packet
	 * @param index offset of the packet in buf
	 * @param length packet length (42)
	 * @param timestamp time of the packet in milliseconds
	 */
	void parse(byte[] buf, int index, int length, long timestamp) throws TextParserException;
}
