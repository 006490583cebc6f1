/*
 * Renders the windows of a DTVCC WindowsModel into the characters and pens of a TextModel, acting
 * as the model's change listener. Model and window changes clear the text and redraw the eight
 * window slots in index order, while row and pen callbacks rewrite one row in place. Every write
 * places a window in the grid by dividing its absolute anchor for the current text mode by
 * LOW_RESOLUTION_FACTOR, rounding, and offsetting by the window's row and column. Service
 * descriptor updates are accepted and ignored.
 */
package com.briberia.adapter.parser.dtvcc.converter;

import com.briberia.adapter.parser.dtvcc.DTVCCParser;
import com.briberia.adapter.parser.dtvcc.model.window.Window;
import com.briberia.adapter.parser.dtvcc.model.window.WindowsModel;
import com.briberia.adapter.parser.dtvcc.model.window.WindowsModelChangeListener;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.Opacity;
import com.briberia.monako.data.types.TextModel;
import com.briberia.monako.data.types.TextModelChangeListener;
import com.briberia.monako.data.types.TextModelPen;
import com.briberia.monako.data.types.dtvcc.ServiceDescriptor;
import com.briberia.monako.data.types.dtvcc.ServiceDescriptorListener;

import java.util.List;

import org.apache.log4j.Logger;

public final class WindowsModelConverter implements
		WindowsModelChangeListener, ServiceDescriptorListener {
	private static final Logger traceLog = Logger
			.getLogger(WindowsModelConverter.class);
	private static final Logger errorLog = Logger
			.getLogger(DTVCCParser.class);
	/**
	 * Anchor units per grid cell. For example, vertical anchor 52 and window row 2 give round(52 /
	 * 5 + 2) = round(12.4) = model row 12.
	 */
	private static final int LOW_RESOLUTION_FACTOR = 5;
	private final TextModel textModel;
	private final WindowsModel windowsModel;
	/**
	 * Starts true to match the HD mode set in the constructor; setTextMode compares against it, so
	 * the mode changes and a redraw happens only on a real switch.
	 */
	public boolean wideAspectRatio;

	public WindowsModelConverter(final WindowsModel windowsModel, final TextModel textModel) {
		this.windowsModel = windowsModel;
		this.textModel = textModel;
		textModel.setMode(TextModel.TextMode.DTVCC_HD);
		wideAspectRatio = true;
	}

	public final void setListener(TextModelChangeListener textModelChangeListener){
		this.textModel.setChangeListener(textModelChangeListener);
	}

	public final void onModelChanged() {
		updateModel();
	}

	public final void onRowAppended(Window window, int row, int from, int length
            ) {
		appendRow(window, row, from, length);
	}

	public final void onRowChanged(Window window, int row) {
		updateRow(window, row);
	}

	/**
	 * Pen callbacks change only styling; characters are left to the row callbacks.
	 */
	public void onPenRowChanged(Window window, int row) {
		updateRowPen(window, row);
	}

	public void onPenRowAppended(Window window, int row, int from, int length) {
		appendRowPen(window, row, from, length);
	}

	/**
	 * A change to one window redraws everything, since only updateModel clears the grid and so
	 * removes text left at a window's old position.
	 */
	public final void onWindowChanged(Window window) {
		updateModel();
	}

	public final void update(int serviceNumber,
			ServiceDescriptor serviceDescriptor) {
	}

	private final void setTextMode(boolean wideAspectRatio) {
		if (wideAspectRatio != this.wideAspectRatio) {
			this.wideAspectRatio = wideAspectRatio;
			textModel.setMode(wideAspectRatio ? TextModel.TextMode.DTVCC_HD : TextModel.TextMode.DTVCC_SD);
			updateModel();
		}
	}

	/**
	 * Windows are drawn in slot order 0 to 7 onto a cleared model, so where visible windows
	 * overlap, the higher slot is written last; empty slots come back null and are skipped.
	 */
	private final void updateModel() {
		textModel.clear();
		for (int i = 0; i < 8; i++) {
			final Window window = windowsModel.getWindow(i);
			updateWindow(window);
		}
	}

	private final void updateWindow(Window window) {
		if (window == null)
			return;
		if (!window.isVisible())
			return;
		for (int row = 0; row < window.getRowCount(); row++)
			updateRow(window, row);
	}

	private final void updateRow(Window window, int row) {
		if (window == null) {
            return;
        }
		if (!window.isVisible()) {
            return;
        }
		final double absoluteAnchor0Vertical = window.getAbsoluteAnchor0Vertical(textModel.getMode());
		// Rows outside the grid are dropped with a debug message, so a window that reaches below
		// the grid loses only its lower rows.
		int modelRow = (int) Math.round(absoluteAnchor0Vertical/ LOW_RESOLUTION_FACTOR + row);
		if (modelRow < 0 || modelRow >= textModel.getRowCount()) {
			if (errorLog.isDebugEnabled()) errorLog.debug("The window is outside the model: " + window);
			return;
		}
		// Starts from the current row text so characters that other windows put on the same row
		// survive.
		final StringBuffer sb = new StringBuffer(textModel.getRow(modelRow));
		final String windowRow = window.getRow(row);
		
		double absoluteAnchor0Horizontal = window.getAbsoluteAnchor0Horizontal(textModel.getMode());

		int modelColumn = (int) Math.round(absoluteAnchor0Horizontal/ LOW_RESOLUTION_FACTOR);
		// The buffer must reach every index written below. A solid window reserves its full column
		// count for its background blanks, and a transparent one reserves only its text. For
		// example, with modelColumn 4, 10 columns and text "Hi", solid needs at least 14 and
		// transparent at least 6.
		sb
				.setLength(Math.max(sb.length(), modelColumn
						+ (window.getFillOpacity() == Opacity.SOLID ? window
								.getColumnCount() : windowRow.length())));
		// Characters left of column 0 are skipped; with modelColumn -3, drawing starts at window
		// index 3, which lands on grid column 0.
		int i = 0;
		if (modelColumn + i < 0) {
			i = -modelColumn;
		}
		for (; i < windowRow.length(); i++) {
			char ch = windowRow.charAt(i);
			ch = translateCharacter(window, ch);
			sb.setCharAt(modelColumn + i, ch);
		}
		// Past the text, the rest of the window width is filled with spaces for a solid window or
		// NULs otherwise, stopping at the buffer's end.
		for (; i < window.getColumnCount()
				&& modelColumn + i < sb.length(); i++) {
			final char ch = (window.getFillOpacity() == Opacity.SOLID) ? ' '
					: (char) 0;
			sb.setCharAt(modelColumn + i, ch);
		}
		if (sb.length() > textModel.getColumnCount()) {
			sb.setLength(textModel.getColumnCount());
			if (errorLog.isDebugEnabled()) errorLog
					.debug("The window is outside the model: " + window);
		}
		// Trailing NULs are removed so transparent padding is not stored as text; NULs between
		// characters stay.
		while (sb.length() > 0 && sb.charAt(sb.length() - 1) == (char) 0)
			sb.setLength(sb.length() - 1);
		// The rebuilt row replaces the whole model row from column 0.
		textModel.set(modelRow, 0, sb.toString());
		if (traceLog.isDebugEnabled()) {
            traceLog.debug("Window updated: " + window);
            traceLog.debug("Text result updated: " + textModel);
        }
	}

	/**
	 * Rewrites only window columns from to from + length - 1, with no background fill, no NUL
	 * trimming, and a buffer length set by text length whatever the opacity.
	 */
	private final void appendRow(Window window, int row, int from, int length) {
		if (window == null) {
            return;
        }
		if (!window.isVisible()) {
            return;
        }
		final double absoluteAnchor0Vertical = window.getAbsoluteAnchor0Vertical(textModel.getMode());
		int modelRow = (int) Math.round(absoluteAnchor0Vertical/ LOW_RESOLUTION_FACTOR + row);
		if (modelRow < 0 || modelRow >= textModel.getRowCount()) return;
		final StringBuffer sb = new StringBuffer(textModel.getRow(modelRow));
		final String windowRow = window.getRow(row);

		final double absoluteAnchor0Horizontal = window.getAbsoluteAnchor0Horizontal(textModel.getMode());
		int modelColumn = (int) Math.round(absoluteAnchor0Horizontal / LOW_RESOLUTION_FACTOR);
		
		sb.setLength(Math.max(sb.length(), modelColumn + windowRow.length()));
		int i = from;
		if (modelColumn + i < 0) {
			i = -modelColumn;
		}
		for (; i < from + length; i++) {
			char ch = windowRow.charAt(i);
			ch = translateCharacter(window, ch);
			sb.setCharAt(modelColumn + i, ch);
		}
		if (sb.length() > textModel.getColumnCount()) {
			sb.setLength(textModel.getColumnCount());
		}
		textModel.set(modelRow, 0, sb.toString());
		if (traceLog.isDebugEnabled()) {
            traceLog.debug("Window appended: " + window.toString());
            traceLog.debug("Text result updated: " + textModel.toString());
        }
	}

    /**
     * Copies pens for window columns from to from + length - 1 into the model row, without the
     * width clipping done on the text paths.
     */
    private void appendRowPen(Window window, int row, int from, int length) {
        if (window == null) {
            return;
        }
        if (!window.isVisible()) {
            return;
        }
        final double absoluteAnchor0Vertical = window.getAbsoluteAnchor0Vertical(textModel.getMode());
        int modelRow = (int) Math.round(absoluteAnchor0Vertical/ LOW_RESOLUTION_FACTOR + row);
        if (modelRow < 0 || modelRow >= textModel.getRowCount()) return;
        final List<TextModelPen> windowRowValue = window.getPenLine(row);
        double absoluteAnchor0Horizontal = window.getAbsoluteAnchor0Horizontal(textModel.getMode());
        int modelColumn = (int) Math.round(absoluteAnchor0Horizontal / LOW_RESOLUTION_FACTOR);
        int i = from;
        if (modelColumn + i < 0) {
            i = -modelColumn;
        }
        for (; i < from + length; i++) {
            TextModelPen pen = TextModel.getPen(windowRowValue, i);
            textModel.setPen(modelRow, modelColumn + i, pen);
        }
    }

    private void updateRowPen(Window window, int row) {
		if (window == null) {
            return;
        }
		if (!window.isVisible()) {
            return;
        }
		final double absoluteAnchor0Vertical = window.getAbsoluteAnchor0Vertical(textModel.getMode());
		int modelRow = (int) Math.round(absoluteAnchor0Vertical/ LOW_RESOLUTION_FACTOR + row);
		if (modelRow < 0 || modelRow >= textModel.getRowCount()) {
			if (errorLog.isDebugEnabled()) errorLog.debug("The window is outside the model: " + window);
			return;
		}
        final List<TextModelPen> windowRowValue = window.getPenLine(row);
        double absoluteAnchor0Horizontal = window.getAbsoluteAnchor0Horizontal(textModel.getMode());
        int modelColumn = (int) Math.round(absoluteAnchor0Horizontal / LOW_RESOLUTION_FACTOR);

		int i = 0;
		if (modelColumn + i < 0) {
            i = -modelColumn;
        }
        // Starts as null, so with an empty pen line the extension loop writes null pens across the
        // window width.
        TextModelPen pen = null;
        for (; i < windowRowValue.size(); i++) {
            pen = TextModel.getPen(windowRowValue, i);
            textModel.setPen(modelRow, modelColumn + i, pen);
		}
        // Extend the last pen over the rest of the window width
        for (; i < window.getColumnCount(); i++) {
            textModel.setPen(modelRow, modelColumn + i, pen);
		}
	}

	private final char translateCharacter(Window window, char ch) {
		switch (ch) {
		case '\0':
			if (window.getFillOpacity() == Opacity.SOLID) {
                ch = ' ';
            }
			break;
		// Placeholder characters: blank on a solid window, transparent otherwise
		case '\ue000':
		case '\ue001':
			if (window.getFillOpacity() == Opacity.SOLID) {
                ch = ' ';
                break;
            }
			ch = (char) 0;
			break;
		case '\ue002':
			ch = '_';
			break;
		default:
			break;
		}
		return ch;
	}

}
