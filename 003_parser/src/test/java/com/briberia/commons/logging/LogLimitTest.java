package com.briberia.commons.logging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class LogLimitTest {

	@Test
	void allowsMaxCountMessagesPerPeriod() {
		final LogLimit limit = new LogLimit(2, 1000L);
		final boolean[] allowed = { limit.allowLog(0), limit.allowLog(10), limit.allowLog(999), limit.allowLog(1000) };
		assertArrayEquals(new boolean[] { true, true, false, true }, allowed);
	}
}
