package com.briberia.monako.parser.spi;

import com.briberia.monako.data.types.XDSDataModel;

/**
 * Receives the current or future XDS model whenever it has changed.
 */
public interface XDSParserCallback {

	void handle(XDSDataModel.XDSDataClass xdsClass, XDSDataModel model);
}
