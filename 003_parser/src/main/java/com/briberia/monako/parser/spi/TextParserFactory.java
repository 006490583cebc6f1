package com.briberia.monako.parser.spi;

/**
 * Entry point of a text parser plug-in: the monitoring host obtains one parser per input stream
 * from it.
 */
public interface TextParserFactory {

	/** @return a new line 21 (CEA-608) caption parser */
	TextParser getCCParser();

	/** @return a new teletext (WST) subtitle parser */
	WstParserInterface getWstParser();

	/** @return a new CEA-708 (DTVCC) caption parser */
	DTVCCParserInterface getDTVCCParser();
}
