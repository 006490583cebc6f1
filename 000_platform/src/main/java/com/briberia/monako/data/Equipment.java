package com.briberia.monako.data;

/**
 * The whole equipment seen by the DAQ.
 */
public interface Equipment extends Data
{
	/**
	 * @return the cluster of frames, null for an equipment that is not a cluster.
	 */
	Cluster getCluster();
}
