/*
 * Eight fixed pens, each a foreground colour over a black background, shared as constants. getPen
 * maps a numeric code to a pen by array position, and the parser feeds it colour control bytes 0
 * to 7, so 0 gives BLACK and 7 gives WHITE.
 */
package com.briberia.adapter.parser.wst;

import com.briberia.monako.data.types.TextModelPen;

import java.awt.Color;

public class WstPenStyle implements TextModelPen {

	public static final WstPenStyle BLACK   = new WstPenStyle(Color.BLACK);
	public static final WstPenStyle RED     = new WstPenStyle(Color.RED);
	public static final WstPenStyle GREEN   = new WstPenStyle(Color.GREEN);
	public static final WstPenStyle YELLOW  = new WstPenStyle(Color.YELLOW);
	public static final WstPenStyle BLUE    = new WstPenStyle(Color.BLUE);
	public static final WstPenStyle MAGENTA = new WstPenStyle(Color.MAGENTA);
	public static final WstPenStyle CYAN    = new WstPenStyle(Color.CYAN);
	public static final WstPenStyle WHITE   = new WstPenStyle(Color.WHITE);
	
	/**
	 * getPen uses each pen's position here as its code, so reordering this array changes which
	 * colour every code yields.
	 */
	private static final WstPenStyle[] PENS = {BLACK, RED, GREEN, YELLOW, BLUE, MAGENTA, CYAN, WHITE};
	
	private final Color fgColor;
	
	private WstPenStyle(Color fgColor) {
		this.fgColor = fgColor;
	}

	public Color getBgColor() {
		return Color.BLACK;
	}

	public Color getFgColor() {
		return fgColor;
	}
	
	public static WstPenStyle getPen(int id) {
		// Any id outside 0 to 7, including a negative one, is caught here and falls back to WHITE
		// instead of throwing; for example, getPen(9) returns WHITE.
		try{
			return PENS[id];
		} catch (ArrayIndexOutOfBoundsException e) {
			return WHITE;
		}
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
			.append("BG=").append(getBgColor()).append(",")
			.append("FG=").append(getFgColor())
			.toString();
	}
}
