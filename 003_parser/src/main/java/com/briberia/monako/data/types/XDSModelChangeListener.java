package com.briberia.monako.data.types;

/**
 * Told of changes of an {@link XDSDataModel}.
 */
public interface XDSModelChangeListener {

	/** The value of one data type changed. */
	void onXDSDataChanged(XDSDataModel.XDSDataTypes dataType);

	/** Something else changed, such as a reception timestamp. */
	void onXDSModelChanged();
}
