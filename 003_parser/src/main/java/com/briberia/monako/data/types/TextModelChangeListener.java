package com.briberia.monako.data.types;

/**
 * Told of every change of a {@link TextModel}.
 */
public interface TextModelChangeListener {

	/** The whole model changed (cleared, rows shifted, resized or copied). */
	void onModelChanged();

	/** length characters were appended to row, starting at column index. */
	void onRowAppended(int row, int index, int length);

	void onRowChanged(int row);

	void onPenRowChanged(int row);

	/** length pens were appended to the pen line of row, starting at column index. */
	void onPenRowAppended(int row, int index, int length);
}
