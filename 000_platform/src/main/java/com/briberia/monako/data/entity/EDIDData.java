package com.briberia.monako.data.entity;

import com.briberia.monako.data.Data;
import com.briberia.monako.data.Status;

/**
 * The content of an EDID: its presence ("edidPresence") and its timings, each a status.
 */
public interface EDIDData extends Data
{
	/**
	 * @return the status of that name, null if there is none.
	 */
	Status getStatus(String name);
}
