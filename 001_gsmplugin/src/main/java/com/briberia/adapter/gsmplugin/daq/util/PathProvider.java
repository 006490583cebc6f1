package com.briberia.adapter.gsmplugin.daq.util;

import com.briberia.monako.data.descriptor.DataDescriptor;

/**
 * child is the descriptor below desc on the way up the tree, and is null on the outermost call.
 */
public interface PathProvider {

	/**
	 * Provides the absolute path of a DataDescriptor
	 * @param desc
	 * @return the path that fully define all the descriptor parent elements
	 */
	public String getPath(DataDescriptor desc, DataDescriptor child);
}
