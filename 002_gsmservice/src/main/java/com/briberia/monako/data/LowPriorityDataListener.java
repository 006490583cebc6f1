package com.briberia.monako.data;

/**
 * A data listener whose data may wait behind the others'.
 */
public interface LowPriorityDataListener extends DataListener
{
}
