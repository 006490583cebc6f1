package com.briberia.icontrol.tools.ccparser2;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Display side of {@link VBIParser4}. Roll-up and text services are streamed: a base row, then
 * characters, backspaces and new lines at the cursor. Pop-on and paint-on captions are given as a
 * whole: every call of displayText holds all runs now on screen. XDS packets arrive as formatted
 * text per data type index (0..28), after setXDSClass and setXDSSession.
 */
public interface VBIClientInterface4 {

	/** Caption styles of setCaptionStyle. */
	int STYLE_ROLL_UP = 1;
	int STYLE_POP_ON = 2;
	int STYLE_PAINT_ON = 3;
	int STYLE_TEXT = 4;

	/** Removes the character left of the cursor. */
	void backspace();

	/** Writes a character at the cursor and moves the cursor right. */
	void displayCharacter(char character);

	/** Shows exactly these runs of text, replacing the whole display. */
	void displayText(ArrayList<ccData> list);

	void eraseDisplayText();

	/** Carriage return of a roll-up or text service: the rows roll up and the cursor goes to column 0. */
	void newLine();

	/**
	 * @param style one of the STYLE_ constants
	 * @param rows the roll-up depth for STYLE_ROLL_UP, else 15
	 */
	void setCaptionStyle(int style, int rows);

	/** Moves the cursor right by space columns. */
	void setCursorIndent(int space, boolean underline);

	/** Sets the base row (1..15) of a roll-up caption. */
	void setCursorRow(int row);

	/** Moves the cursor right by position transparent columns. */
	void setCursorTab(int position);

	/** A pair of null bytes arrived on field 1 or 2. */
	void emptyPacket(int field);

	/** Colour and style of the characters that follow. */
	void setForeground(Color color, boolean underline, boolean italic);

	/** Background of the characters that follow. */
	void setBColor(Color color);

	/** @param index XDS data type index, 0..28 */
	void displayFormattedXDSData(String text, int index);

	/** @param category class of the XDS packet: 0 current, 1 future, 2 channel, 3 miscellaneous, 4 public service, 5 reserved, 6 private */
	void setCategory(int category);

	void eraseVChipRating();

	void eraseXdsData(int id);

	void displayVChipRating(int vchip);

	/** @param id 1: content advisory, params is an Integer[] whose first entry is the rating code 0x26..0x42 */
	void displayXdsData(Object params, int id);

	/** @param row program description row, 1..8 */
	void displayXdsProgramDesc(String desc, int row);

	/** @param session 1 CC1, 2 T1, 3 CC2, 4 T2, 5 CC3, 6 T3, 7 CC4, 8 T4, 9 XDS */
	void setCCSession(int session);

	/** @param xdsSession XDS data type index, 0..28 */
	void setXDSSession(int xdsSession);

	/** @param xdsClass 0 current, 1 future */
	void setXDSClass(int xdsClass);
}
