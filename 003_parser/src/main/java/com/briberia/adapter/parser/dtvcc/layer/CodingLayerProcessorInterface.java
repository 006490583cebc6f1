package com.briberia.adapter.parser.dtvcc.layer;

import com.briberia.adapter.parser.dtvcc.data.ServiceBlock;
import com.briberia.monako.data.types.dtvcc.ServicePresenceListener;

/**
 * Interface for coding layer functionality.
 * 
 * 
 */
public interface CodingLayerProcessorInterface extends ServicePresenceListener 
{

	/**
	 * Processes service block in order to execute coding layer functionality. 
	 * 
	 * @param serviceBlock
	 */
	public void processServiceBlock(ServiceBlock serviceBlock);
	
	/** Resets coding layer. */
	public void reset();
	
	/** Processes delay timeout. */
	public void processDelayTimeout();

	/** Returns last character processed timestamp. */
	public long getLastCharacterProcessedTimestamp();
}
