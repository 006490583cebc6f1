/*
 * Seven preset pen styles, each wrapping one PenStyle built once when the enum loads, with a
 * static lookup that turns a 1-based style id into the matching preset by declaration order. An id
 * of 0 yields null, ids above seven fall back to the first preset, and every call for the same id
 * returns the same shared PenStyle instance.
 */
package com.briberia.adapter.parser.dtvcc.model.window.predefined;

import com.briberia.adapter.parser.dtvcc.model.window.PenStyle;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.EdgeType;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.FontStyle;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.Opacity;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.PenOffset;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.PenSize;

import java.awt.Color;

public enum PredifinedPenStyle {

	/**
	 * Presets one to five differ only in font style: white solid text on a solid black background
	 * with no edge, so the edge color is left null.
	 */
	STYLE_ID_1(new PenStyle(
			PenSize.STANDARD,
			FontStyle.DEFAULT,                     //FontStyle
			null,                               //TextTag
			PenOffset.NORMAL,
			false,                              //TextUnderlined
			false,                              //TextItalicized
			EdgeType.NONE,
			Color.WHITE,                        //ForegroundColor
			Opacity.SOLID,                      //ForegroundOpacity
			Color.BLACK,                        //BackgroundColor
			Opacity.SOLID,                      //BackgroundOpacity
			null)),                                //EdgeColor
	STYLE_ID_2(new PenStyle(
			PenSize.STANDARD,
			FontStyle.MONOSPACED_WITH_SERIFS,   //FontStyle
			null,                               //TextTag
			PenOffset.NORMAL,
			false,                              //TextUnderlined
			false,                              //TextItalicized
			EdgeType.NONE,
			Color.WHITE,                        //ForegroundColor
			Opacity.SOLID,                      //ForegroundOpacity
			Color.BLACK,                        //BackgroundColor
			Opacity.SOLID,                      //BackgroundOpacity
			null)),                                //EdgeColor
	STYLE_ID_3(new PenStyle(
			PenSize.STANDARD,
			FontStyle.PROPORTIONALLY_SPACED_WITH_SERIFS,    //FontStyle
			null,                               //TextTag
			PenOffset.NORMAL,
			false,                              //TextUnderlined
			false,                              //TextItalicized
			EdgeType.NONE,
			Color.WHITE,                        //ForegroundColor
			Opacity.SOLID,                      //ForegroundOpacity
			Color.BLACK,                        //BackgroundColor
			Opacity.SOLID,                      //BackgroundOpacity
			null)),                                //EdgeColor
	STYLE_ID_4(new PenStyle(
			PenSize.STANDARD,
			FontStyle.MONOSPACED_WITHOUT_SERIFS,    //FontStyle
			null,                               //TextTag
			PenOffset.NORMAL,
			false,                              //TextUnderlined
			false,                              //TextItalicized
			EdgeType.NONE,
			Color.WHITE,                        //ForegroundColor
			Opacity.SOLID,                      //ForegroundOpacity
			Color.BLACK,                        //BackgroundColor
			Opacity.SOLID,                      //BackgroundOpacity
			null)),                                //EdgeColor
	STYLE_ID_5(new PenStyle(
			PenSize.STANDARD,
			FontStyle.PROPORTIONALLY_SPACED_WITHOUT_SERIFS,    //FontStyle
			null,                               //TextTag
			PenOffset.NORMAL,
			false,                              //TextUnderlined
			false,                              //TextItalicized
			EdgeType.NONE,
			Color.WHITE,                        //ForegroundColor
			Opacity.SOLID,                      //ForegroundOpacity
			Color.BLACK,                        //BackgroundColor
			Opacity.SOLID,                      //BackgroundOpacity
			null)),                                //EdgeColor
	/**
	 * Presets six and seven swap the background for a transparent one with a null color and draw
	 * text with a uniform black edge instead.
	 */
	STYLE_ID_6(new PenStyle(
			PenSize.STANDARD,
			FontStyle.MONOSPACED_WITHOUT_SERIFS,    //FontStyle
			null,                               //TextTag
			PenOffset.NORMAL,
			false,                              //TextUnderlined
			false,                              //TextItalicized
			EdgeType.UNIFORM,
			Color.WHITE,                        //ForegroundColor
			Opacity.SOLID,                      //ForegroundOpacity
			null,                               //BackgroundColor
			Opacity.TRANSPARENT,                //BackgroundOpacity
			Color.BLACK)),                              //EdgeColor
	STYLE_ID_7(new PenStyle(
			PenSize.STANDARD,
			FontStyle.PROPORTIONALLY_SPACED_WITHOUT_SERIFS, //FontStyle
			null,                               //TextTag
			PenOffset.NORMAL,
			false,                              //TextUnderlined
			false,                              //TextItalicized
			EdgeType.UNIFORM,
			Color.WHITE,                        //ForegroundColor
			Opacity.SOLID,                      //ForegroundOpacity
			null,                               //BackgroundColor
			Opacity.TRANSPARENT,                //BackgroundOpacity
			Color.BLACK));                              //EdgeColor

	/**
	 * Set once by the constructor; both getters hand out this same object, so callers share it
	 * rather than receiving a copy.
	 */
	private final PenStyle penStyle;

	public PenStyle getPenStyle() {
		return penStyle;
	}

	private PredifinedPenStyle(PenStyle penStyle) {
		this.penStyle = penStyle;
	}

	/**
	 * The id is read as 1-based against declaration order, so reordering or inserting constants
	 * changes which style an id selects; for example id 3 reads values()[2], which is STYLE_ID_3,
	 * while id 9 exceeds the seven constants and returns STYLE_ID_1's style.
	 */
	public final static PenStyle getPenStyle(int styleID) {
		// Zero is the only id mapped to no style, so callers must handle a null result.
		if(styleID == 0) {
			return null;
		} else if (styleID > PredifinedPenStyle.values().length) {
			return PredifinedPenStyle.STYLE_ID_1.getPenStyle();
		} else {
			// A negative id passes both checks and makes this index negative, which throws
			// ArrayIndexOutOfBoundsException.
			return PredifinedPenStyle.values()[styleID - 1].getPenStyle();
		}
	}
}
