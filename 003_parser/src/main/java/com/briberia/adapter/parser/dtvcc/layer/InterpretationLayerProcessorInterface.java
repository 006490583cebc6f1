package com.briberia.adapter.parser.dtvcc.layer;

import java.awt.Color;

/**
 * Interpretation layer has responsibility of interpreting the data contained in service blocks.  
 * 
 * 
 */
public interface InterpretationLayerProcessorInterface 
{

	/**
	 * Resets this interpretation layer. 
	 */
	public void reset();

	// c0 methods

	/**
	 * Add a character to current window. 
	 *
	 * @param character      character to be added
	 */
	public void addCharacter(char character);

	// c1 methods

	/**
	 * Move the pen to beginning of next row in current window. 
	 */
	public void newLine();

	/**
	 * Clear line in current window where pen is located. 
	 */
	public void clearLine();

	/**
	 * Move the pen back one position. 
	 */
	public void backspace();

	// c3 methods

	/**
	 * Set the current window. 
	 * 
	 * @param windowId   the window that should be made current
	 */
	public void setCurrentWindow(int windowId);

	/**
	 * Define a window and set the window attributes. 
	 * 
	 * @param windowId           id of the window to define (0-7)
	 * @param priority           window priority
	 * @param anchorPoint        anchor point for the window 
	 * @param relativePositioning true if relative position, false if absolute position
	 * @param anchorVertical     vertical anchor (row) 
	 * @param anchorHorizontal   horizontal anchor (column) 
	 * @param rowCount           number of rows 
	 * @param columnCount        number of columns 
	 * @param rowLock            true if row lock is enabled
	 * @param columnLock         true if column lock is enabled
	 * @param visible            true if the window is visible
	 * @param windowStyleId      window style id (from 0 to 7) 
	 * @param penStyleId         pen style id (from 0 to 7)
	 */
	public void defineWindow(int windowId, int priority, int anchorPoint, boolean relativePositioning, int anchorVertical,
			int anchorHorizontal, int rowCount, int columnCount, boolean rowLock, boolean columnLock, boolean visible, int windowStyleId,
			int penStyleId);

	// c4 methods

	/**
	 * 
	 * Delete all windows specified. 
	 * @param windowMap      windows to delete
	 */
	public void deleteWindows(boolean[] windowMap);

	/**
	 * Clear specified windows. 
	 * 
	 * @param windowMap      window to be cleared
	 */
	public void clearWindows(boolean[] windowMap);

	/**
	 * Clear current window. 
	 */
	public void clearCurrentWindow();

	/**
	 * Display specified windows. 
	 * 
	 * @param windowMap      window id-s to be displayed
	 */
	public void displayWindows(boolean[] windowMap);

	/**
	 * Hide specified windows. 
	 * 
	 * @param windowMap      window to be hidden
	 */
	public void hideWindows(boolean[] windowMap);

	/**
	 * Toggle specified windows. 
	 * 
	 * @param windowMap      window id-s to be toggled 
	 */
	public void toggleWindows(boolean[] windowMap);

	/**
	 * Set current window attributes. 
	 * 
	 * @param justify        justification to be set
	 * @param printDirection print direction to be set
	 * @param scrollDirection scroll direction to be set
	 * @param wordWrap       word wrap flag 
	 * @param displayEffect  display effect to be set
	 * @param effectDirection effect direction to be set
	 * @param effectSpeed    display effect speed to be set
	 * @param fillColor      fill color to be set
	 * @param fillOpacity    fill opacity to be set
	 * @param borderType     border type to be set
	 * @param borderColor    border color to be set
	 */
	public void setWindowAttributes(int justify, int printDirection, int scrollDirection, boolean wordWrap, int displayEffect,
			int effectDirection, int effectSpeed, Color fillColor, int fillOpacity, int borderType, Color borderColor);

	/**
	 * Set current pen attributes. 
	 */
	public void setPenAttributes(int penSize, int fontStyle, int textTag, int offset, boolean italics, boolean underline,
			int edgeType);

	/**
	 * Set current pen color. 
	 * 
	 * @param fgColor        foreground color
	 * @param fgOpacity      foreground opacity 
	 * @param bgColor        background color
	 * @param bgOpacity      background opacity 
	 * @param edgeColor      edge color
	 */
	public void setPenColor(Color fgColor, int fgOpacity, Color bgColor, int bgOpacity, Color edgeColor);

	/**
	 * Set current pen current location. 
	 * 
	 * @param row            row number
	 * @param column         column number
	 */
	public void setPenLocation(int row, int column);
	
	/**
	 * Executed when END OF TEXT flag is detected which means there are no more services in the DTVCC transport stream.
	 */
	public void endOfText();
	
	/**
	 * @return timestamp of the last processed character
	 */
	public long getLastCharacterProcessedTimestamp();
}
