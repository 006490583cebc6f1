package com.briberia.monako.data.descriptor;

import com.briberia.monako.data.DataClassEnum;

/**
 * Describes a piece of data through the equipment model.
 */
public interface DataDescriptor
{
	/**
	 * @return the model element of the data: a {@link com.briberia.monako.sam.Model}, for a
	 *         status a {@link com.briberia.monako.sam.StatusProperty}.
	 */
	Object getSamContext();

	DataClassEnum getDataClass();

	String getFriendlyName();

	/**
	 * @return the descriptor of the parent data, null at the top.
	 */
	DataDescriptor getParent();
}
