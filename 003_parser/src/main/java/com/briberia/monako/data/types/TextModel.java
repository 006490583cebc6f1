package com.briberia.monako.data.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A grid of text rows with pens, as shown by a caption or subtitle display. Each row is a string
 * whose index is the column; '\0' marks a transparent cell. Each row also has a pen line: the pen
 * at a column holds from that column on until the next pen (null entries inherit). Every change
 * is reported to the change listener.
 */
public class TextModel {

	/**
	 * The kind of display, with its grid size.
	 */
	public enum TextMode {
		TELETEXT(24, 40), CLOSE_CAPTION(15, 32), DTVCC_HD(15, 42), DTVCC_SD(15, 32);

		private final int rowCount;
		private final int columnCount;

		TextMode(int rowCount, int columnCount) {
			this.rowCount = rowCount;
			this.columnCount = columnCount;
		}

		public int getRowCount() {
			return rowCount;
		}

		public int getColumnCount() {
			return columnCount;
		}
	}

	private TextMode mode;
	private int rowCount;
	private int columnCount;
	private String[] rows = new String[0];
	private List<List<TextModelPen>> pens = new ArrayList<List<TextModelPen>>();
	private TextModelChangeListener listener;

	public TextModel(TextMode mode) {
		this.mode = mode;
		resize(mode.getRowCount(), mode.getColumnCount());
	}

	public synchronized void setChangeListener(TextModelChangeListener listener) {
		this.listener = listener;
	}

	public synchronized TextMode getMode() {
		return mode;
	}

	/** Sets the mode and gives the grid the mode's size. */
	public synchronized void setMode(TextMode mode) {
		if (mode == this.mode && rowCount == mode.getRowCount() && columnCount == mode.getColumnCount()) {
			return;
		}
		this.mode = mode;
		resize(mode.getRowCount(), mode.getColumnCount());
		modelChanged();
	}

	/** Resizes the grid, keeping the mode; rows beyond the new count are dropped. */
	public synchronized void setMode(int rowCount, int columnCount) {
		if (rowCount == this.rowCount && columnCount == this.columnCount) {
			return;
		}
		resize(rowCount, columnCount);
		modelChanged();
	}

	private void resize(int newRows, int newColumns) {
		final String[] newRowArray = new String[newRows];
		for (int i = 0; i < newRows; i++) {
			newRowArray[i] = i < rows.length ? rows[i] : "";
			if (i >= pens.size()) {
				pens.add(new ArrayList<TextModelPen>());
			}
		}
		while (pens.size() > newRows) {
			pens.remove(pens.size() - 1);
		}
		rows = newRowArray;
		rowCount = newRows;
		columnCount = newColumns;
	}

	public synchronized int getRowCount() {
		return rowCount;
	}

	public synchronized int getColumnCount() {
		return columnCount;
	}

	// ************************* rows

	public synchronized String getRow(int row) {
		return rows[row];
	}

	public synchronized void setRow(int row, String text) {
		store(row, text);
	}

	/** Replaces the row from col on with text; a short row is first padded with '\0'. */
	public synchronized void set(int row, int col, String text) {
		store(row, padTo(rows[row], col).substring(0, col) + text);
	}

	/** Writes text over the row from col on, keeping what lies beyond it. */
	public synchronized void add(int row, int col, String text) {
		final String old = padTo(rows[row], col);
		final int end = col + text.length();
		store(row, old.substring(0, col) + text + (end < old.length() ? old.substring(end) : ""));
	}

	public synchronized void append(int row, String text) {
		final int index = rows[row].length();
		final String line = processLineSize(rows[row] + text);
		if (line.equals(rows[row])) {
			return;
		}
		rows[row] = line;
		if (listener != null) {
			listener.onRowAppended(row, index, line.length() - index);
		}
	}

	/** Removes the row; the rows below move up and the last row becomes empty. */
	public synchronized void deleteRow(int row) {
		for (int i = row; i < rowCount - 1; i++) {
			rows[i] = rows[i + 1];
		}
		rows[rowCount - 1] = "";
		pens.remove(row);
		pens.add(new ArrayList<TextModelPen>());
		modelChanged();
	}

	/** Empties every row and pen line. */
	public synchronized void clear() {
		for (int i = 0; i < rowCount; i++) {
			rows[i] = "";
			pens.get(i).clear();
		}
		modelChanged();
	}

	/** @return whether any row holds a character other than a space or '\0' */
	public synchronized boolean isNotEmpty() {
		for (String row : rows) {
			for (int i = 0; i < row.length(); i++) {
				if (row.charAt(i) != ' ' && row.charAt(i) != '\0') {
					return true;
				}
			}
		}
		return false;
	}

	private void store(int row, String text) {
		final String line = processLineSize(text);
		if (line.equals(rows[row])) {
			return;
		}
		rows[row] = line;
		if (listener != null) {
			listener.onRowChanged(row);
		}
	}

	private static String padTo(String text, int length) {
		final StringBuilder sb = new StringBuilder(text);
		while (sb.length() < length) {
			sb.append('\0');
		}
		return sb.toString();
	}

	/**
	 * Hook applied to every row text before it is stored; this model keeps the text as it is.
	 */
	protected String processLineSize(String line) {
		return line;
	}

	// ************************* pens

	/** Gives the whole row one pen, dropping its other pens. */
	public synchronized void setPen(int row, TextModelPen pen) {
		final List<TextModelPen> line = pens.get(row);
		if (line.size() == 1 && line.get(0) == pen) {
			return;
		}
		line.clear();
		line.add(pen);
		if (listener != null) {
			listener.onPenRowChanged(row);
		}
	}

	/** Sets the pen from col on (until the next pen of the row). */
	public synchronized void setPen(int row, int col, TextModelPen pen) {
		final List<TextModelPen> line = pens.get(row);
		if (col < line.size()) {
			if (line.get(col) == pen) {
				return;
			}
			line.set(col, pen);
			if (listener != null) {
				listener.onPenRowChanged(row);
			}
			return;
		}
		final int index = line.size();
		while (line.size() < col) {
			line.add(null);
		}
		line.add(pen);
		if (listener != null) {
			listener.onPenRowAppended(row, index, line.size() - index);
		}
	}

	/** @return the pen in force at the column, or null when none was set up to it */
	public synchronized TextModelPen getPen(int row, int col) {
		return getPen(pens.get(row), col);
	}

	public synchronized List<TextModelPen> getPenLine(int row) {
		return Collections.unmodifiableList(new ArrayList<TextModelPen>(pens.get(row)));
	}

	/** @return the last non-null pen of penLine at or before index, or null */
	public static TextModelPen getPen(List<TextModelPen> penLine, int index) {
		for (int i = Math.min(index, penLine.size() - 1); i >= 0; i--) {
			if (penLine.get(i) != null) {
				return penLine.get(i);
			}
		}
		return null;
	}

	// ************************* sync / notify

	/** Makes this model a copy of other (mode, size, rows and pens). */
	public synchronized void update(TextModel other) {
		synchronized (other) {
			mode = other.mode;
			resize(other.rowCount, other.columnCount);
			for (int i = 0; i < rowCount; i++) {
				rows[i] = other.rows[i];
				pens.set(i, new ArrayList<TextModelPen>(other.pens.get(i)));
			}
		}
		modelChanged();
	}

	protected void modelChanged() {
		if (listener != null) {
			listener.onModelChanged();
		}
	}

	@Override
	public synchronized String toString() {
		final StringBuilder sb = new StringBuilder("TextModel[" + mode + " " + rowCount + "x" + columnCount);
		for (int i = 0; i < rowCount; i++) {
			if (rows[i].length() > 0) {
				sb.append(" ").append(i).append(":\"").append(rows[i].replace('\0', ' ')).append('"');
			}
		}
		return sb.append(']').toString();
	}
}
