package com.briberia.monako.data.entity;

import com.briberia.monako.data.Data;
import com.briberia.monako.data.Entity;

import java.util.Collection;

/**
 * An entity whose statuses are probed, with its sub-entities.
 */
public interface ProbingData extends Entity
{
	Collection<Data> getStatusCollection();

	Entity[] getSubEntityArray();
}
