package com.briberia.monako.data.types.dtvcc;

/**
 * Told when the caption service descriptor of a service changed.
 */
public interface ServiceDescriptorListener {

	/** @param descriptor the new descriptor, or null when the service was reset */
	void update(int serviceNumber, ServiceDescriptor descriptor);
}
