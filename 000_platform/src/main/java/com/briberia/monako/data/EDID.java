package com.briberia.monako.data;

/**
 * The EDID read from the monitor on one output signal of a card.
 */
public interface EDID extends Data
{
	/**
	 * @return the number of the output signal (the head number).
	 */
	int getSignalNumber();
}
