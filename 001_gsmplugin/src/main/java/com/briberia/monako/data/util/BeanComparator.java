package com.briberia.monako.data.util;

import java.util.Comparator;

import com.briberia.monako.data.bean.Bean;

/**
 * Orders beans by path, then friendly name; null before any text.
 */
public class BeanComparator implements Comparator<Bean> {

	public int compare(Bean a, Bean b) {
		int result = compare(a.getPath(), b.getPath());
		return result != 0 ? result : compare(a.getFriendlyName(), b.getFriendlyName());
	}

	private static int compare(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		return a.compareTo(b);
	}
}
