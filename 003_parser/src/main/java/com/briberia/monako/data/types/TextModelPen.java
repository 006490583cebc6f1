package com.briberia.monako.data.types;

import java.awt.Color;

/**
 * Colours of the text from a given column of a {@link TextModel} row onwards.
 */
public interface TextModelPen {

	Color getBgColor();

	Color getFgColor();
}
