package com.briberia.adapter.parser.dtvcc.layer;

/**
 * Interface for packet layer processor. 
 * 
 * 
 */
public interface PacketLayerProcessorInterface 
{
	/**
	 * Start a new packet. 
	 * 
	 * @param header         packet header byte
	 */
	public void startNewPacket(byte header);

	/**
	 * Add content to current packet. 
	 * 
	 * @param data           packet data bytes
	 */
	public void addPacketContent(byte... data);

	/**
	 * End the packet, it will be processed
	 * and the internal buffers and/or lower layers will be reset. 
	 */
	public void endCurrentPacket();

	/**
	 * Reset packet layer state. 
	 */
	public void reset();

	/**
	 * 
	 * @return true iff packet is complete and can be processed
	 */
	public boolean isPacketComplete();
}
