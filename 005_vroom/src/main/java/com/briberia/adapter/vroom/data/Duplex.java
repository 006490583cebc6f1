/*
 * Enumerates duplex states for a link: unknown, full or half.
 */
package com.briberia.adapter.vroom.data;

public enum Duplex {
	unknown,
	full,
	half;
}
