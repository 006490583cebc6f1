package com.briberia.adapter.parser.dtvcc.model.window.predefined;

import com.briberia.adapter.parser.dtvcc.model.window.WindowStyle;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.Direction;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.DisplayEffect;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.EdgeType;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.Justification;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.Opacity;

import java.awt.Color;

/**
 * DTVCC Channel Defined Window Styles
 */
public enum PredifinedWindowStyle {
	/**
	 * Declaration order defines window style IDs 1 to 7, because getWindowStyle(int) picks
	 * values()[styleID - 1]. Moving or inserting a constant remaps every ID. Every style uses
	 * SNAP, so effect speed stays null and effect direction stays 0.
	 */
	STYLE_ID_1(new WindowStyle(
			Justification.LEFT,                       //Justification
			Direction.LEFT_TO_RIGHT,                  //PrintDirection
			Direction.BOTTOM_TO_TOP,                  //ScrollDirection
			false,                                    //WordWrap
			DisplayEffect.SNAP,                       //DisplayEffect
			null,                                     //Effect speed
			0,                                        //Effect direction
			Color.BLACK,                              //Fill Color
			Opacity.SOLID,                      			//Fill Opacity
			EdgeType.NONE,                            //EdgeType
			null)),                                      //Edge Color
	/**
	 * Styles 2 and 5 have no fill colour and a transparent fill; all others fill solid black. Edge
	 * colour is null throughout because every edge type is NONE.
	 */
	STYLE_ID_2(new WindowStyle(
			Justification.LEFT,                       //Justification
			Direction.LEFT_TO_RIGHT,                  //PrintDirection
			Direction.BOTTOM_TO_TOP,                  //ScrollDirection
			false,                                    //WordWrap
			DisplayEffect.SNAP,                       //DisplayEffect
			null,                                     //Effect speed
			0,                                        //Effect direction
			null,                                     //Fill Color
			Opacity.TRANSPARENT,                      //Fill Opacity
			EdgeType.NONE,                            //EdgeType
			null)),                                      //Edge Color
	/**
	 * Style 3 is style 1 with centred text. Style 4 is style 1 with word wrap. Style 6 combines
	 * centring and word wrap.
	 */
	STYLE_ID_3(new WindowStyle(
			Justification.CENTER,                     //Justification
			Direction.LEFT_TO_RIGHT,                  //PrintDirection
			Direction.BOTTOM_TO_TOP,                  //ScrollDirection
			false,                                    //WordWrap
			DisplayEffect.SNAP,                       //DisplayEffect
			null,                                     //Effect speed
			0,                                        //Effect direction
			Color.BLACK,                              //Fill Color
			Opacity.SOLID,                      //Fill Opacity
			EdgeType.NONE,                            //EdgeType
			null)),                                      //Edge Color
	STYLE_ID_4(new WindowStyle(
			Justification.LEFT,                       //Justification
			Direction.LEFT_TO_RIGHT,                  //PrintDirection
			Direction.BOTTOM_TO_TOP,                  //ScrollDirection
			true,                                     //WordWrap
			DisplayEffect.SNAP,                       //DisplayEffect
			null,                                     //Effect speed
			0,                                        //Effect direction
			Color.BLACK,                              //Fill Color
			Opacity.SOLID,                            //Fill Opacity
			EdgeType.NONE,                            //EdgeType
			null)),                                      //Edge Color
	STYLE_ID_5(new WindowStyle(
			Justification.LEFT,                       //Justification
			Direction.LEFT_TO_RIGHT,                  //PrintDirection
			Direction.BOTTOM_TO_TOP,                  //ScrollDirection
			true,                                     //WordWrap
			DisplayEffect.SNAP,                       //DisplayEffect
			null,                                     //Effect speed
			0,                                        //Effect direction
			null,                                     //Fill Color
			Opacity.TRANSPARENT,                      //Fill Opacity
			EdgeType.NONE,                            //EdgeType
			null)),                                      //Edge Color
	STYLE_ID_6(new WindowStyle(
			Justification.CENTER,                     //Justification
			Direction.LEFT_TO_RIGHT,                  //PrintDirection
			Direction.BOTTOM_TO_TOP,                  //ScrollDirection
			true,                                     //WordWrap
			DisplayEffect.SNAP,                       //DisplayEffect
			null,                                     //Effect speed
			0,                                        //Effect direction
			Color.BLACK,                              //Fill Color
			Opacity.SOLID,                            //Fill Opacity
			EdgeType.NONE,                            //EdgeType
			null)),                                      //Edge Color
	/**
	 * Style 7 is the only one that prints top to bottom and scrolls right to left.
	 */
	STYLE_ID_7(new WindowStyle(
			Justification.LEFT,                       //Justification
			Direction.TOP_TO_BOTTOM,                  //PrintDirection
			Direction.RIGHT_TO_LEFT,                  //ScrollDirection
			false,                                    //WordWrap
			DisplayEffect.SNAP,                       //DisplayEffect
			null,                                     //Effect speed
			0,                                        //Effect direction
			Color.BLACK,                              //Fill Color
			Opacity.SOLID,                            //Fill Opacity
			EdgeType.NONE,                            //EdgeType
			null));                                      //Edge Color

	/**
	 * One instance per constant, returned to every caller as is.
	 */
	private final WindowStyle windowStyle;

	public WindowStyle getWindowStyle() {
		return windowStyle;
	}

	private PredifinedWindowStyle(WindowStyle windowStyle) {
		this.windowStyle = windowStyle;
	}

	/**
	 * ID 0 returns null, and IDs above 7 fall back to style 1. A negative ID throws
	 * ArrayIndexOutOfBoundsException from the array index.
	 */
	public final static WindowStyle getWindowStyle(int styleID) {
		if(styleID == 0) {
			return null;
		} else if (styleID > PredifinedWindowStyle.values().length) {
			return PredifinedWindowStyle.STYLE_ID_1.getWindowStyle();
		} else {
			return PredifinedWindowStyle.values()[styleID - 1].getWindowStyle();
		}
	}
}
