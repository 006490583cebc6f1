package com.briberia.monako.sam;

/**
 * A slot of the equipment layout: its number in its frame (hard id) and in the cluster (logical id).
 */
public class Slot
{
	private final Integer hardId;
	private final Integer logicalId;

	public Slot(Integer hardId, Integer logicalId)
	{
		this.hardId = hardId;
		this.logicalId = logicalId;
	}

	public Integer getHardId()
	{
		return hardId;
	}

	public Integer getLogicalId()
	{
		return logicalId;
	}
}
