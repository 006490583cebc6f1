/*
 * Turns interpretation-layer commands into calls on one shared WindowsModel, which holds all
 * window state; the processor itself keeps only the model reference and the time of the last added
 * character. Text commands (characters, new line, clear line, backspace) act on the model's
 * current window, while window commands pick windows by ID or by an eight-entry boolean map.
 * Attribute commands turn raw integer codes into value objects through lookup methods on the
 * attribute types before handing them to the model. Defining a window also makes it current, so
 * text and pen commands that follow go to that window.
 */
package com.briberia.adapter.parser.dtvcc.layer;

import com.briberia.adapter.parser.dtvcc.DTVCCParser;
import com.briberia.adapter.parser.dtvcc.model.window.Window;
import com.briberia.adapter.parser.dtvcc.model.window.WindowStyle;
import com.briberia.adapter.parser.dtvcc.model.window.WindowsModel;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.Direction;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.DisplayEffect;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.EdgeType;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.FontStyle;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.Justification;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.Opacity;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.PenAttributes;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.PenColor;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.PenOffset;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.PenSize;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.TextTag;
import com.briberia.adapter.parser.dtvcc.model.window.predefined.PredifinedPenStyle;
import com.briberia.adapter.parser.dtvcc.model.window.predefined.PredifinedWindowStyle;
import com.briberia.adapter.parser.dtvcc.tools.TimestampHolder;

import java.awt.Color;

import org.apache.log4j.Logger;

/**
 * Default implementation of interpretation layer processor.
 * 
 * 
 */
public final class InterpretationLayerProcessor implements InterpretationLayerProcessorInterface 
{

	/** interpretation layer logger */
	private static final Logger traceLog = Logger.getLogger(InterpretationLayerProcessor.class);
	
	private static final Logger errorLog = Logger.getLogger(DTVCCParser.class);
	
	// instace variables
	private final WindowsModel windowsModel;
	/**
	 * Set only by addCharacter; it stays 0 until the first character arrives, and reset leaves it
	 * unchanged.
	 */
	private long lastCharacterProcessedTimestamp;

	// interpretation layer processor instance

	/**
	 * Creates interpretation layer processor instance.
	 * 
	 * @param windowsModel windows model this processor belongs to 
	 */
	public InterpretationLayerProcessor(final WindowsModel windowsModel) 
	{
		this.windowsModel = windowsModel;
		// Must come after the model is assigned, because reset calls straight into the model.
		reset();
	}

	/**
	 * {@inheritDoc}
	 */
	public final void reset() 
	{
		windowsModel.reset();
	}

	/**
	 * {@inheritDoc}
	 */
	public final void addCharacter(final char character) 
	{
		/* update last character processed timestamp */
		lastCharacterProcessedTimestamp = TimestampHolder.currentTimeMillis();
		// The timestamp is taken before the model call, so it moves forward even if the model does
		// nothing with the character.
		windowsModel.addCharacterToCurrentWindow(character);
	}

	/**
	 * {@inheritDoc}
	 */
	public final void newLine() 
	{
		windowsModel.newLineCurrentWindow();
	}

	/**
	 * {@inheritDoc}
	 */
	public final void clearLine() 
	{
		windowsModel.clearLineCurrentWindow();
	}

	/**
	 * {@inheritDoc}
	 */
	public final void backspace() 
	{
		windowsModel.backspaceCurrentWindow();
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setCurrentWindow(final int windowId) 
	{
		windowsModel.setCurrentWindow(windowId);
	}

	/**
	 * {@inheritDoc}
	 */
	public final void defineWindow(final int windowId, final int priority, final int anchorPoint, final boolean relativePositioning,
			final int anchorVertical, final int anchorHorizontal, final int rowCount, final int columnCount, final boolean rowLock,
			final boolean columnLock, final boolean visible, int windowStyleId, int penStyleId) 
	{
		// These checks run only when assertions are enabled; IDs 0 to 7 match the eight slots the
		// map loops below walk through.
		assert windowId >= 0;
		assert windowId < 8;

		// Whether the window is new is captured before createWindow runs; checked afterwards,
		// windowExist would say the window exists either way.
		final boolean create = !windowsModel.windowExist(windowId);
		if (create) 
		{
			windowsModel.createWindow(windowId);
		}
		final Window window = windowsModel.getWindow(windowId);

		// Style ID 0 becomes 1 only for a new window; redefining an existing window with 0 passes
		// 0 to the style lookups. Example: a new window with windowStyleId 0 and penStyleId 3 gets
		// window style 1 and pen style 3.
		if (create) 
		{
			/* if window did not exist and was just created... */
			if (windowStyleId == 0) 
			{
				/* use built-in window style 1 for newly created window by default */
				windowStyleId = 1;
			}

			if (penStyleId == 0) 
			{
				/* use built-in pen style 1 for newly created window by default */
				penStyleId = 1;
			}
		}

		// Every attribute is overwritten on each define, whether the window was just created or
		// already existed.
		window.setPriority(priority);
		window.setAnchorPoint(anchorPoint);
		window.setRelativePositioning(relativePositioning);
		window.setAnchorVertical(anchorVertical);
		window.setAnchorHorizontal(anchorHorizontal);
		window.setMode(rowCount, columnCount);
		window.setRowLock(rowLock);
		window.setColumnLock(columnLock);
		window.setVisible(visible);
		window.setWindowStyle(PredifinedWindowStyle.getWindowStyle(windowStyleId));
		window.setCurrentPen(PredifinedPenStyle.getPenStyle(penStyleId));

		/* after window is defined, it becomes current window */
		setCurrentWindow(windowId);
	}

	/**
	 * {@inheritDoc}
	 */
	public final void deleteWindows(final boolean[] windowMap) 
	{
		// Stops at whichever is shorter, 8 or the map length: a map {false, true, true} deletes
		// windows 1 and 2, and entries past index 7 are ignored. The clear, display, hide and
		// toggle loops below share this rule.
		for (int windowId = 0; windowId < 8 && windowId < windowMap.length; windowId++) 
		{
			if (windowMap[windowId]) 
			{
				windowsModel.deleteWindow(windowId);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void clearWindows(final boolean[] windowMap) 
	{
		for (int windowId = 0; windowId < 8 && windowId < windowMap.length; windowId++) 
		{
			if (windowMap[windowId]) 
			{
				windowsModel.clearWindow(windowId);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void clearCurrentWindow() 
	{
		final Window currentWindow = windowsModel.getCurrentWindow();
		
		// With no current window the command does nothing.
		if (currentWindow != null) 
		{
			/* clear current window */
			currentWindow.clear();
		} 
	}

	/**
	 * {@inheritDoc}
	 */
	public final void displayWindows(final boolean[] windowMap) 
	{
		for (int windowId = 0; windowId < 8 && windowId < windowMap.length; windowId++) 
		{
			if (windowMap[windowId]) 
			{
				windowsModel.displayWindow(windowId);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void hideWindows(final boolean[] windowMap) 
	{
		for (int windowId = 0; windowId < 8 && windowId < windowMap.length; windowId++) 
		{
			if (windowMap[windowId]) 
			{
				windowsModel.hideWindow(windowId);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void toggleWindows(final boolean[] windowMap) 
	{
		for (int windowId = 0; windowId < 8 && windowId < windowMap.length; windowId++) 
		{
			if (windowMap[windowId]) 
			{
				windowsModel.toggleWindow(windowId);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setWindowAttributes(final int justify, final int printDirection, final int scrollDirection, final boolean wordWrap, final int displayEffect,
			final int effectDirection, final int effectSpeed, final Color fillColor, final int fillOpacity, final int borderType, final Color borderColor) 
	{
		// Each integer code goes through its type's lookup, and the same Direction lookup serves
		// print, scroll and effect direction; speed, word wrap and both colors are passed through
		// as given.
		windowsModel.setCurrentWindowStyle(new WindowStyle(Justification.getJustification(justify), Direction.getDirection(printDirection), Direction.getDirection(scrollDirection),
				wordWrap, DisplayEffect.getDisplayEffect(displayEffect), Direction.getDirection(effectDirection), effectSpeed, fillColor, Opacity.getOpacity(fillOpacity), EdgeType
						.getEdgeType(borderType), borderColor));
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setPenAttributes(final int penSize, final int fontStyle, final int textTag, final int offset, final boolean italics, final boolean underline, final int edgeType) 
	{
		// A fresh PenAttributes is built from the codes on every call, so all pen attributes are
		// replaced together rather than one at a time.
		windowsModel.setCurrentPenAttributes(new PenAttributes(
				PenSize.getPenSize(penSize), 
				FontStyle.getFontStyle(fontStyle), 
				TextTag.getTextTag(textTag), 
				PenOffset.getPenOffset(offset), 
				italics, underline, 
				EdgeType.getEdgeType(edgeType)));
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setPenColor(final Color fgColor, final int fgOpacity, final Color bgColor, final int bgOpacity, final Color edgeColor) 
	{
		// Only the two opacity codes are converted; the three colors reach the model unchanged.
		windowsModel.setCurrentPenColor(new PenColor(fgColor, Opacity.getOpacity(fgOpacity), bgColor, Opacity.getOpacity(bgOpacity), edgeColor));
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setPenLocation(final int row, final int column) 
	{
		// Row and column go to the model unchanged; any range handling is left to the model.
		windowsModel.setCurrentPenLocation(row, column);
	}

	/**
	 * {@inheritDoc}
	 */
	public final void endOfText()
	{
	}
	
	/** 
	 * @return windows model this processor belongs to
	 */
	public WindowsModel getWindowsModel() 
	{
		return windowsModel;
	}

	/** 
	 * {@inheritDoc}
	 */
	public long getLastCharacterProcessedTimestamp() 
	{
		// Still 0 if no character has been added since this processor was created.
		return lastCharacterProcessedTimestamp;
	}
}
