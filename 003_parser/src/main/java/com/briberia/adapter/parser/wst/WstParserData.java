package com.briberia.adapter.parser.wst;

import org.apache.log4j.Logger;

/**
 * Decoding state of a teletext page for WstParser: character set choices from the header and
 * packets 28/29, the active position and corrections of packet 26, and the box state of the row
 * being decoded.
 */
public class WstParserData {

	private static final Logger log = Logger.getLogger(WstParserData.class);

	private boolean subtitle;
	private boolean inhibitMosaic;
	private boolean inhibitToggle;
	private boolean useModified;

	private boolean firstStartBox = false;
	private boolean secondStartBox = false;
	private boolean firstEndBox = false;

	private int level;
	private int currGroup;
	private int currToggle;
	private int defG0G2Charset;
	private int defG0G2Subset;
	private int secondSubset;
	private int secondCharset;
	private int modCharset;
	private int modSubset;
	private char[] currentCharset;
	private int lastRow;
	private int lastCol;
	private final char[][] correct = new char[WstParser.TTX_MAX_ROW][WstParser.TTX_MAX_COL];

	public WstParserData() {
		clearCorrections();
	}

	public boolean isSubtitle() {
		return subtitle;
	}

	public void setSubtitle(boolean subtitle) {
		this.subtitle = subtitle;
	}

	public boolean isInhibitMosaic() {
		return inhibitMosaic;
	}

	public void setInhibitMosaic(boolean inhibitMosaic) {
		this.inhibitMosaic = inhibitMosaic;
	}

	public boolean isInhibitToggle() {
		return inhibitToggle;
	}

	public void setInhibitToggle(boolean inhibitToggle) {
		this.inhibitToggle = inhibitToggle;
	}

	public boolean isUseModified() {
		return useModified;
	}

	public void setUseModified(boolean useModified) {
		this.useModified = useModified;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getCurrGroup() {
		return currGroup;
	}

	public void setCurrGroup(int currGroup) {
		this.currGroup = currGroup;
	}

	public int getCurrToggle() {
		return currToggle;
	}

	public void setCurrToggle(int currToggle) {
		this.currToggle = currToggle;
	}

	public int getDefG0G2Charset() {
		return defG0G2Charset;
	}

	public void setDefG0G2Charset(int defG0G2Charset) {
		this.defG0G2Charset = defG0G2Charset;
	}

	public int getDefG0G2Subset() {
		return defG0G2Subset;
	}

	public void setDefG0G2Subset(int defG0G2Subset) {
		this.defG0G2Subset = defG0G2Subset;
	}

	public int getSecondSubset() {
		return secondSubset;
	}

	public void setSecondSubset(int secondSubset) {
		this.secondSubset = secondSubset;
	}

	public int getSecondCharset() {
		return secondCharset;
	}

	public void setSecondCharset(int secondCharset) {
		this.secondCharset = secondCharset;
	}

	public int getModCharset() {
		return modCharset;
	}

	public void setModCharset(int modCharset) {
		this.modCharset = modCharset;
	}

	public int getModSubset() {
		return modSubset;
	}

	public void setModSubset(int modSubset) {
		this.modSubset = modSubset;
	}

	public int getLastRow() {
		return lastRow;
	}

	public void setLastRow(int lastRow) {
		this.lastRow = lastRow;
	}

	public int getLastCol() {
		return lastCol;
	}

	public void setLastCol(int lastCol) {
		this.lastCol = lastCol;
	}

	/**
	 * @param set the G0 set now in use
	 * @param packet the packet that chose it (-1 from init), for the log
	 */
	public void setCurrentCharset(char[] set, int packet) {
		if (log.isDebugEnabled() && set != currentCharset) {
			log.debug("Packet " + packet + " selects another character set");
		}
		this.currentCharset = set;
	}

	public char[] getCurrentCharset() {
		return currentCharset;
	}

	/** @param index the 7-bit character code minus 0x20 */
	public char getCurrentChar(int index) {
		return currentCharset[index];
	}

	/** Stores a packet 26 replacement for row 1..24, column 0..39. */
	public void setCorrection(int row, int col, char c) {
		correct[row][col] = c;
	}

	/** @return the packet 26 replacement of the cell, or '\0' */
	public char getCorrection(int row, int col) {
		return correct[row][col];
	}

	/** Drops all corrections and puts the active position back to row 1, column 0. */
	public void clearCorrections() {
		for (int row = 1; row < WstParser.TTX_MAX_ROW; row++) {
			for (int col = 0; col < WstParser.TTX_MAX_COL; col++) {
				correct[row][col] = '\0';
			}
		}
		lastRow = 1;
		lastCol = 0;
	}

	/** Text is boxed after the second start-box code of a row. */
	public void startBoxFound() {
		if (!firstStartBox) {
			firstStartBox = true;
		} else {
			secondStartBox = true;
		}
	}

	/** The second end-box code of a row ends the box. */
	public void endBoxFound() {
		if (!firstEndBox) {
			firstEndBox = true;
		} else {
			resetBoxes();
		}
	}

	public boolean isBoxed() {
		return firstStartBox && secondStartBox;
	}

	public void resetBoxes() {
		firstStartBox = false;
		secondStartBox = false;
		firstEndBox = false;
	}
}
