package com.briberia.monako.data;

/**
 * Receives the data bound to it, then each change of that data.
 */
public interface DataListener
{
	/**
	 * @param data the current data.
	 * @param arg the data class of the data.
	 */
	void handle(Data data, Object arg);

	/**
	 * The data is no longer acquired, e.g. its card was removed.
	 */
	void handleDataLoss(Data data);
}
