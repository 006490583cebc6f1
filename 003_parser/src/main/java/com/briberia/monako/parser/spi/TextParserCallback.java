package com.briberia.monako.parser.spi;

import com.briberia.monako.data.types.TextModel;

/**
 * Receives the text model whenever a parser has changed it.
 */
public interface TextParserCallback {

	void handle(TextModel textModel);
}
