package com.briberia.adapter.parser;

import com.briberia.adapter.parser.cc.sdi.CCParser;
import com.briberia.adapter.parser.dtvcc.DTVCCParser;
import com.briberia.adapter.parser.wst.WstParser;
import com.briberia.monako.parser.spi.DTVCCParserInterface;
import com.briberia.monako.parser.spi.TextParser;
import com.briberia.monako.parser.spi.TextParserFactory;
import com.briberia.monako.parser.spi.WstParserInterface;

public class TextParserFactoryImpl implements TextParserFactory {

	/**
	 * Constructor
	 */
	public TextParserFactoryImpl() {
	}

	@Override
	public TextParser getCCParser() {
		// Each call builds a fresh parser, so callers never share parser state. The returned
		// CCParser has no models until its init is called.
		return new CCParser();
	}

	@Override
	public WstParserInterface getWstParser() {
		return new WstParser();
	}

	@Override
	public DTVCCParserInterface getDTVCCParser() {
		return new DTVCCParser();
	}

}
