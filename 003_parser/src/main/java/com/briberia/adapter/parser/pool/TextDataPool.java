/*
 * Contract for borrowing, returning and counting idle reusable TextData objects.
 */
package com.briberia.adapter.parser.pool;

import com.briberia.monako.parser.spi.TextData;

public interface TextDataPool {

    public TextData getFromPool();

    public void returnToPool(TextData text);

    public int getAvailable();
}
