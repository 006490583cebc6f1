package com.briberia.icontrol.tools.ccparser2;

import java.awt.Color;

/**
 * A run of caption text with one set of colours, as given to
 * {@link VBIClientInterface4#displayText(java.util.ArrayList)}.
 */
public class ccData {

	/** The characters of the run. */
	public String text;
	/** Caption row, 1..15. */
	public int row;
	/** Column of the first character, 0..31. */
	public int col;

	private final Color foreColor;
	private final Color backColor;

	public ccData(String text, int row, int col, Color foreColor, Color backColor) {
		this.text = text;
		this.row = row;
		this.col = col;
		this.foreColor = foreColor;
		this.backColor = backColor;
	}

	public Color getForeColor() {
		return foreColor;
	}

	public Color getBackColor() {
		return backColor;
	}
}
