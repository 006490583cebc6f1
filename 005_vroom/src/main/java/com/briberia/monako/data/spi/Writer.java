package com.briberia.monako.data.spi;

import com.briberia.monako.command.spi.PCode;

/**
 * Writes commands to the cards of the frame.
 */
public interface Writer {

	void write(PCode pcode) throws WriterException;
}
