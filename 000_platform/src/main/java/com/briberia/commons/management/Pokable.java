package com.briberia.commons.management;

/**
 * An MBean that can be poked: a call that does nothing but tell whether it is reachable.
 */
public interface Pokable {

	void poke();
}
