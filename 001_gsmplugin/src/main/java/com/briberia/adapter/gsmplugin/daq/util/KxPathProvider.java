/*
 * Builds a descriptor's path string from the SAM Model attached to it, recursing up through the
 * parents and prepending each parent's path until a model path beginning with "/" is reached.
 */
package com.briberia.adapter.gsmplugin.daq.util;

import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.descriptor.DataDescriptor;
import com.briberia.monako.sam.Model;

public class KxPathProvider implements PathProvider {

	/* (non-Javadoc)
	 * @see com.briberia.adapter.gsmplugin.daq.util.PathProvider#getPath(com.briberia.monako.data.descriptor.DataDescriptor, com.briberia.monako.data.descriptor.DataDescriptor)
	 */
	public String getPath(DataDescriptor desc, DataDescriptor child) {
		
		Object context = desc.getSamContext();
		// This cast requires every descriptor on the walk to carry a Model as its SAM context.
		Model model = (Model)context;
		String nodePath = model.getPath();

		// For a slot, insert the child's friendly name before the "@slot" marker
		if (desc.getDataClass().equals(DataClassEnum.SLOT)) {
			// For example, a slot path "S3@slot" with child "Card A" becomes "S3 - Card A@slot".
			// The child is the descriptor the recursion came up from.
			int index = nodePath.indexOf("@slot");
			if (index != -1) {
				StringBuffer buffer = new StringBuffer(nodePath);
				buffer.insert(index, " - "+child.getFriendlyName());
				nodePath = buffer.toString();
			}
		}
		// A leading "/" marks an absolute path and stops the recursion. A path without one is
		// appended to its parent's path, or returned as is at the root.
		if (nodePath.startsWith("/"))
			return nodePath;
		else
			if (desc.getParent() != null)
				return getPath(desc.getParent(),desc) + nodePath;
		return nodePath;
	}
}
