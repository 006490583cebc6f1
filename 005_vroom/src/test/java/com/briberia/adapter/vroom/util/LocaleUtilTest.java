package com.briberia.adapter.vroom.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The locales of Locales.dat listed by their English names, and found again by them.
 */
class LocaleUtilTest {

	@Test
	void localesListedAndFoundByFriendlyName() {
		List<String> names = LocaleUtil.listAvailableLocaleFriendlyNames();
		assertTrue(names.contains("French (Canada)") && names.contains("German (Germany)"));
		assertEquals(names.stream().sorted().toList(), names);
		assertEquals(Locale.CANADA_FRENCH, LocaleUtil.getLocaleFromFriendlyName("French (Canada)"));
		assertEquals(Locale.getDefault(), LocaleUtil.getLocaleFromFriendlyName("Klingon"));
		assertEquals(new Locale("ja", "JP", "JP"), LocaleUtil.getLocaleFromProgrammaticName("ja_JP_JP"));
	}
}
