/*
 * Pairs a foreground and a background colour for caption text. Seven predefined pens with a black
 * background are indexed by foreground colour in a shared map. getPenByFgColor grows that map on
 * demand, so black-background pens are reused while any other background yields a new pen on each
 * call.
 */
package com.briberia.adapter.parser.cc.sdi;

import com.briberia.monako.data.types.TextModelPen;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class CCPen implements TextModelPen {

	public static final CCPen WHITE = new CCPen(Color.WHITE);
	public static final CCPen RED = new CCPen(Color.RED);
	public static final CCPen GREEN = new CCPen(Color.GREEN);
	public static final CCPen BLUE = new CCPen(Color.BLUE);
	public static final CCPen YELLOW = new CCPen(Color.YELLOW);
	public static final CCPen MAGENTA = new CCPen(Color.MAGENTA);
	public static final CCPen CYAN = new CCPen(Color.CYAN);

	public static final CCPen[] PENS = {WHITE, RED, GREEN, BLUE, YELLOW, MAGENTA, CYAN};

	/**
	 * Filled by the static block below, which runs after the pen constants exist, so every
	 * predefined pen is registered under its foreground colour.
	 */
	public static final Map<Color, CCPen> pensByForegroundColor = new HashMap<Color, CCPen>();

	private final Color fgColor;
	private final Color bgColor;


	static {
		for (int i = 0; i < PENS.length; i++) {
			pensByForegroundColor.put(PENS[i].getFgColor(), PENS[i]);
		}
	}


	/**
	 * Constructor
	 * 
	 * @param fgColor
	 * @param bgColor
	 */
	public CCPen(Color fgColor, Color bgColor) {
		this.fgColor = fgColor;
		this.bgColor = bgColor;
	}

	/**
	 * Constructor
	 * 
	 * @param fgColor
	 */
	public CCPen(Color fgColor) {
		// Single-colour pens default to a black background, matching the pens kept in the shared
		// map.
		this(fgColor, Color.BLACK);
	}

	/* (non-Javadoc)
	 * @see com.briberia.monako.data.types.TextModelPen#getBgColor()
	 */
	@Override
	public Color getBgColor() {
		return bgColor;
	}

	/* (non-Javadoc)
	 * @see com.briberia.monako.data.types.TextModelPen#getFgColor()
	 */
	@Override
	public Color getFgColor() {
		return this.fgColor;
	}
	
	public static CCPen getPenByFgColor(Color bgColor, Color fgColor) {
		// This is an identity comparison, so only the Color.BLACK constant itself takes the cached
		// path. For example, black with Color.RED returns the shared RED pen, while black with an
		// unlisted colour creates a pen once and returns that same pen on later calls.
		if (bgColor == Color.BLACK) {
			CCPen pen = pensByForegroundColor.get(fgColor);
			if (pen == null) {
				pen = new CCPen(fgColor);
				pensByForegroundColor.put(fgColor, pen);
			}
			return pen;
		}
		return new CCPen(fgColor, bgColor);
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Formats the background first and then the foreground, using Color's own toString,
		// separated by a comma.
		return "" + getBgColor() + "," + "" + getFgColor();
	}

}
