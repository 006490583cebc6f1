package com.briberia.monako.data;

/**
 * The frames that work together as one system.
 */
public interface Cluster extends Data
{
	Frame[] getFrameArray();
}
