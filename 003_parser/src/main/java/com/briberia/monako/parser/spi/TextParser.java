package com.briberia.monako.parser.spi;

/**
 * A caption parser fed with raw bytes; it reports its models through the callbacks given to init.
 */
public interface TextParser {

	void init(TextParserCallback textCallback);

	void init(TextParserCallback textCallback, XDSParserCallback xdsCallback);

	void init(TextParserCallback textCallback, XDSParserCallback xdsCallback, CCServiceParserCallback ccServiceCallback);

	/**
	 * @param data raw caption bytes
	 * @param timestamp time of the data in milliseconds
	 */
	void parse(byte[] data, long timestamp) throws TextParserException;
}
