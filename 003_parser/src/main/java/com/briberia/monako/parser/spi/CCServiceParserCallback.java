package com.briberia.monako.parser.spi;

import com.briberia.monako.data.types.CCServiceModel;

/**
 * Receives the caption service model whenever a service was seen in the stream.
 */
public interface CCServiceParserCallback {

	void handle(CCServiceModel model);
}
