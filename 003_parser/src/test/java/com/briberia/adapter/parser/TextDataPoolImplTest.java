package com.briberia.adapter.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.briberia.adapter.parser.pool.TextDataPool;
import com.briberia.adapter.parser.pool.TextDataPoolImpl;
import com.briberia.monako.parser.spi.TextData;

import java.text.AttributedString;

import org.junit.jupiter.api.Test;

class TextDataPoolImplTest {

	@Test
	void lendsTextDataAndTakesItBackCleared() {
		final TextDataPool pool = TextDataPoolImpl.getInstance();
		final TextData data = pool.getFromPool();
		data.setAttributedString(new AttributedString("x"));
		final int idle = pool.getAvailable();
		pool.returnToPool(data);
		assertEquals(idle + 1, pool.getAvailable());
		final TextData again = pool.getFromPool();
		assertSame(data, again);
		assertNull(again.getAttributedString());
	}
}
