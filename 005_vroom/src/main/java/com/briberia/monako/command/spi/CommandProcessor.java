package com.briberia.monako.command.spi;

/**
 * Delivers commands to the cards of the frame.
 */
public interface CommandProcessor {

	void execute(PCode pcode) throws CommandExecutorException;
}
