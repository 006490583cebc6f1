package com.briberia.monako.data;

/**
 * Receives the statuses acquired by the DAQ in batches.
 */
public interface BulkDataListener
{
	void handle(Data[] data);
}
