package com.briberia.monako.data.types;

/**
 * Told when a caption service was seen again.
 */
public interface CCServiceChangeListener {

	void onCCServiceModelChanged();
}
