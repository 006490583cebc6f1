/*
 * Holds one caption window: its text rows, inherited from TextModel, plus the window's style,
 * current pen, anchor position, locks, priority and pen cursor. Text operations write at the pen
 * cursor and advance it, and each changed cell takes the current pen's style. The anchor getters
 * turn relative or absolute coordinates into positions in high-resolution units. Most setters skip
 * unchanged values and otherwise call modelChanged(). Writing the public fields directly skips the
 * clamping and the modelChanged() call that the setters apply.
 */
package com.briberia.adapter.parser.dtvcc.model.window;

import com.briberia.adapter.parser.dtvcc.DTVCCParser;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.Anchor;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.Direction;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.DisplayEffect;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.EdgeType;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.Justification;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.Opacity;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.PenAttributes;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.PenColor;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.TextTag;
import com.briberia.adapter.parser.dtvcc.model.window.predefined.PredifinedPenStyle;
import com.briberia.adapter.parser.dtvcc.model.window.predefined.PredifinedWindowStyle;
import com.briberia.monako.data.types.TextModel;

import java.awt.Color;

import org.apache.log4j.Logger;

public final class Window extends TextModel {

    private static final Logger traceLog = Logger.getLogger(Window.class);
    private static final Logger errorLog = Logger.getLogger(DTVCCParser.class);

    /**
     * Read once when the class loads, from a system property named after this class; any value
     * other than "true" (case-insensitive) makes setPenStyle a no-op, so text is still stored but
     * no per-cell pen styles are recorded.
     */
    private static final boolean ENABLE_COLOR_DECODING = Boolean.parseBoolean(System.getProperty(Window.class.getCanonicalName() + ".ENABLE_COLOR_DECODING", "true"));

    /**
     * Number of high-resolution units per character cell, used to turn row and column counts into
     * absolute positions.
     */
    public static final int HIGH_RESOLUTION_CHARACTER_SIZE = 5;
    /**
     * Priority 0 is the highest, so a numerically smaller value ranks higher; setPriority clamps
     * to the range 0..7.
     */
    public static final int HIGHEST_PRIORITY = 0;
    public static final int LOWEST_PRIORITY = 7;
    public WindowStyle windowStyle;
    public PenStyle currentPen;
    public int windowId;
    public int priority;
    public Anchor anchorPoint;
    public boolean relativePositioning;
    public int anchorVertical;
    public int anchorHorizontal;
    public boolean rowLock;
    public boolean columnLock;
    public boolean visible;
    public int penLocationRow;
    public int penLocationColumn;
    private Window() {
        this(0);
    }

    /**
     * Starts from predefined style 1 for both the window and the pen, and puts the pen cursor at
     * the origin through the clamping setter.
     */
    public Window(final int windowID) {
        super(TextMode.DTVCC_HD);
        this.windowId = windowID;
        this.windowStyle = PredifinedWindowStyle.STYLE_ID_1.getWindowStyle();
        setPenLocation(0, 0);
        this.currentPen = PredifinedPenStyle.STYLE_ID_1.getPenStyle();
    }

    /**
     * Copies every attribute of original into this window while holding the monitors of both
     * windows for the whole copy.
     */
    public synchronized void update(final Window original) {
        synchronized (original) {
            // The style comes first: a change of direction or justification clears the text,
            // which the copy below then fills.
            setWindowStyle(original.getWindowStyle());
            super.update(original);
            setCurrentPen(original.getCurrentPen());
            setWindowId(original.getWindowId());
            setPriority(original.getPriority());
            setAnchorPoint(original.getAnchorPoint());
            setRelativePositioning(original.isRelativePositioning());
            setAnchorVertical(original.getAnchorVertical());
            setAnchorHorizontal(original.getAnchorHorizontal());
            setRowLock(original.isRowLock());
            setColumnLock(original.isColumnLock());
            setVisible(original.isVisible());
            // The pen location is copied last, through the private setters, so the source's row
            // and column are taken as they are, without the clamping that setPenLocation applies.
            setPenLocationRow(original.getPenLocationRow());
            setPenLocationColumn(original.getPenLocationColumn());
        }
    }

    /**
     * Clamps row to the last existing row, or to 0 when there are no rows; for example, with 3
     * rows a request for row 5 becomes row 2.
     */
    public final void setPenLocation(int row, int column) {
        if (getRowCount() == 0) {
            row = 0;
        } else if (row >= getRowCount()) {
            row = getRowCount() - 1;
        }
        // The column may equal the column count, one past the last cell; append then drops
        // characters until the pen moves.
        if (column > getColumnCount()) {
            column = getColumnCount();
        }
        this.penLocationRow = row;
        this.penLocationColumn = column;
    }

    /**
     * Also resets the pen to the origin, so the next character is written into the first cell.
     */
    @Override
    public final void clear() {
        super.clear();
        setPenLocation(0, 0);
    }

    public final int getAnchorHorizontal() {
        return this.anchorHorizontal;
    }

    /**
     * Absolute anchors are returned unchanged; relative ones are percentages scaled to the mode's
     * width in high-resolution units.
     */
    public final int getAbsoluteAnchorHorizontal(final TextMode mode) {
        if (!isRelativePositioning()) {
            return getAnchorHorizontal();
        }
        int anchorHorizontal = getAnchorHorizontal();
        // A relative value of 99 is treated as 100, so the anchor can reach the full width.
        if (anchorHorizontal == 99) {
            anchorHorizontal = 100;
        }
        // Multiplying before dividing keeps precision: anchor 50 with a 32-column mode gives
        // 50*32*5/100 = 80.
        return anchorHorizontal * mode.getColumnCount() * HIGH_RESOLUTION_CHARACTER_SIZE / 100;
    }

    /**
     * Gives the window's left edge: right anchors subtract the full window width and centre
     * anchors subtract half of it. For example, with an anchor at 80, a 10-column window and
     * TOP_CENTER, the result is 80-25 = 55. Left anchors keep the anchor value.
     */
    public final int getAbsoluteAnchor0Horizontal(final TextMode mode) {
        int result = getAbsoluteAnchorHorizontal(mode);
        switch (getAnchorPoint()) {
        case TOP_RIGHT:
        case MIDDLE_RIGHT:
        case BOTTOM_RIGHT:
            result -= getColumnCount() * HIGH_RESOLUTION_CHARACTER_SIZE;
            break;
        case TOP_CENTER:
        case MIDDLE_CENTER:
        case BOTTOM_CENTER:
            result -= getColumnCount() * HIGH_RESOLUTION_CHARACTER_SIZE / 2;
            break;
        }
        return result;
    }

    /**
     * Like the other simple setters, it returns early on an equal value, so modelChanged() fires
     * only on a real change.
     */
    public final void setAnchorHorizontal(final int anchorHorizontal) {
        if (anchorHorizontal == this.anchorHorizontal) {
            return;
        }
        this.anchorHorizontal = anchorHorizontal;
        modelChanged();
    }

    public final Anchor getAnchorPoint() {
        return this.anchorPoint;
    }

    /**
     * Maps the numeric anchor code to an Anchor through Anchor.getAnchor before the usual equality
     * check.
     */
    public final void setAnchorPoint(final int anchorPoint) {
        setAnchorPoint(Anchor.getAnchor(anchorPoint));
    }

    public final void setAnchorPoint(final Anchor anchorPoint) {
        if (anchorPoint == this.anchorPoint) {
            return;
        }
        this.anchorPoint = anchorPoint;
        modelChanged();
    }

    public final int getAnchorVertical() {
        return this.anchorVertical;
    }

    /**
     * Same scaling as the horizontal case, but based on the mode's row count.
     */
    public final int getAbsoluteAnchorVertical(final TextMode mode) {
        if (!isRelativePositioning()) {
            return getAnchorVertical();
        }
        int anchorVertical = getAnchorVertical();
        if (anchorVertical == 99) {
            anchorVertical = 100;
        }
        return anchorVertical * mode.getRowCount() * HIGH_RESOLUTION_CHARACTER_SIZE / 100;
    }

    /**
     * Gives the window's top edge: bottom anchors subtract the full height and middle anchors
     * subtract half. For example, with an anchor at 60, 4 rows and BOTTOM_LEFT, the result is
     * 60-20 = 40.
     */
    public final int getAbsoluteAnchor0Vertical(final TextMode mode) {
        int result = getAbsoluteAnchorVertical(mode);
        switch (getAnchorPoint()) {
        case BOTTOM_LEFT:
        case BOTTOM_CENTER:
        case BOTTOM_RIGHT:
            result -= getRowCount() * HIGH_RESOLUTION_CHARACTER_SIZE;
            break;
        case MIDDLE_LEFT:
        case MIDDLE_CENTER:
        case MIDDLE_RIGHT:
            result -= getRowCount() * HIGH_RESOLUTION_CHARACTER_SIZE / 2;
            break;
        }
        return result;
    }

    public final void setAnchorVertical(final int anchorVertical) {
        if (anchorVertical == this.anchorVertical) {
            return;
        }
        this.anchorVertical = anchorVertical;
        modelChanged();
    }

    public final boolean isColumnLock() {
        return this.columnLock;
    }

    public final void setColumnLock(final boolean columnLock) {
        if (columnLock == this.columnLock) {
            return;
        }
        this.columnLock = columnLock;
        modelChanged();
    }

    public final PenStyle getCurrentPen() {
        return this.currentPen;
    }

    /**
     * A null pen is ignored, so the previous pen stays. Changing the pen does not call
     * modelChanged(), because it affects only characters written later.
     */
    public final void setCurrentPen(final PenStyle currentPen) {
        if (currentPen == null) {
            return;
        }
        this.currentPen = currentPen;
    }

    /**
     * Builds a new PenStyle that keeps the current colour, so pens already stored on cells are not
     * changed.
     */
    public final void setCurrentPenAttributes(final PenAttributes penAttributes) {
        if (this.currentPen == null) {
            return;
        }
        setCurrentPen(new PenStyle(penAttributes, this.currentPen.getPenColor()));
    }

    public final void setCurrentPenColor(final PenColor penColor) {
        if (this.currentPen == null) {
            return;
        }
        setCurrentPen(new PenStyle(this.currentPen.getPenAttributes(), penColor));
    }

    public final int getPenLocationColumn() {
        return this.penLocationColumn;
    }

    /**
     * Used only by update; it bypasses the clamping in setPenLocation.
     */
    private final void setPenLocationColumn(final int value) {
        this.penLocationColumn = value;
    }

    public final int getPenLocationRow() {
        return this.penLocationRow;
    }

    private final void setPenLocationRow(final int value) {
        this.penLocationRow = value;
    }

    public final PenStyle getPenStyle(final int row, final int column) {
        return (PenStyle) getPen(row, column);
    }

    /**
     * A null penStyle is stored as well; backspace uses this to clear a cell's style.
     */
    public final void setPenStyle(final int row, final int column, final PenStyle penStyle) {
        if (ENABLE_COLOR_DECODING) {
            setPen(row, column, penStyle);
        }
    }

    public final int getPriority() {
        return this.priority;
    }

    /**
     * The equality check runs before clamping, so 9 is compared as 9 and then stored as 7.
     */
    public final void setPriority(final int priority) {
        if (priority == this.priority) {
            return;
        }
        int value = priority;
        if (value < HIGHEST_PRIORITY) {
            value = HIGHEST_PRIORITY;
        }
        if (value > LOWEST_PRIORITY) {
            value = LOWEST_PRIORITY;
        }
        this.priority = value;
        modelChanged();
    }

    public final boolean isRelativePositioning() {
        return this.relativePositioning;
    }

    public final void setRelativePositioning(final boolean relativePositioning) {
        if (relativePositioning == this.relativePositioning) {
            return;
        }
        this.relativePositioning = relativePositioning;
        modelChanged();
    }

    public final boolean isRowLock() {
        return this.rowLock;
    }

    public final void setRowLock(final boolean rowLock) {
        if (rowLock == this.rowLock) {
            return;
        }
        this.rowLock = rowLock;
        modelChanged();
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(final boolean visible) {
        if (visible == this.visible) {
            return;
        }
        this.visible = visible;
        modelChanged();
    }

    public final int getWindowId() {
        return this.windowId;
    }

    /**
     * The asserts check the range 0..7 only when assertions are enabled. Unlike the other setters,
     * this one calls modelChanged() even when the id is unchanged.
     */
    public final void setWindowId(final int windowId) {
        assert windowId >= 0;
        assert windowId < 8;
        this.windowId = windowId;
        modelChanged();
    }

    public final WindowStyle getWindowStyle() {
        return this.windowStyle;
    }

    /**
     * A null style is ignored and the same instance is a no-op, so edits made in place to the held
     * WindowStyle never trigger a clear or modelChanged().
     */
    public final void setWindowStyle(final WindowStyle windowStyle) {
        if (windowStyle == null) {
            return;
        }
        if (windowStyle == getWindowStyle()) {
            return;
        }
        // A different print direction, scroll direction or justification clears all text and
        // resets the pen. Other style changes keep the text.
        final boolean mustClear = windowStyle != null
                && getWindowStyle() != null
                && (windowStyle.getPrintDirection() != getWindowStyle().getPrintDirection()
                        || windowStyle.getScrollDirection() != getWindowStyle().getScrollDirection() || windowStyle.getJustify() != getWindowStyle().getJustify());
        if (mustClear) {
            clear();
        }
        this.windowStyle = windowStyle;
        modelChanged();
    }

    // ************************* TEXT OPERATIONS
    // *****************************

    public final void append(final char c) {
        // Characters whose current pen is tagged as not to be displayed are dropped, and the pen
        // does not advance.
        if (this.currentPen != null && this.currentPen.getTextTag() == TextTag.TEXT_NOT_TO_BE_DISPLAYED) {
            return;
        }
        // Writes past the last column or row are dropped silently, and the pen stays where it is.
        if (this.penLocationColumn >= getColumnCount()) {
            return;
        }
        if (this.penLocationRow >= getRowCount()) {
            return;
        }
        // Pads any gap between the row's end and the pen with character 0, each styled with the
        // current pen. With row "AB" and the pen at column 4, two pads are added and then the
        // character, giving "AB\0\0c" with the pen at 5.
        while (this.penLocationColumn > getRow(this.penLocationRow).length()) {
            setPenStyle(this.penLocationRow, getRow(this.penLocationRow).length(), this.currentPen);
            super.append(penLocationRow, "" + (char) 0);
        }
        setPenStyle(this.penLocationRow, this.penLocationColumn, this.currentPen);
        // At the row's end the character is appended; inside the row it overwrites the cell, and
        // the row is then rewritten from column 0.
        if (this.penLocationColumn == getRow(this.penLocationRow).length()) {
            super.append(penLocationRow, "" + c);
        } else {
            final StringBuffer sb = new StringBuffer(getRow(this.penLocationRow));
            sb.setCharAt(this.penLocationColumn, c);
            set(this.penLocationRow, 0, sb.toString());
        }
        this.penLocationColumn++;
    }

    /**
     * Does nothing at column 0. Otherwise the pen moves one cell left.
     */
    public final void backspace() {
        final int indexToDelete = this.penLocationColumn - 1;
        if (indexToDelete < 0) {
            return;
        }
        final StringBuffer sb = new StringBuffer(getRow(this.penLocationRow));
        if (indexToDelete < sb.length()) {
            // Only the last character is truly removed. An inner character becomes character 0 so
            // later columns keep their positions. An index beyond the row's end leaves the text
            // unchanged.
            if (indexToDelete == sb.length() - 1) {
                sb.setLength(sb.length() - 1);
            } else {
                sb.setCharAt(indexToDelete, (char) 0);
            }
        }
        this.set(this.penLocationRow, 0, sb.toString());
        // Clears the pen style of the erased cell, but only when colour decoding is enabled.
        setPenStyle(this.penLocationRow, indexToDelete, null);
        this.penLocationColumn--;
    }

    /**
     * Moves to column 0 of the next row. Past the last row it deletes row 0 to scroll up, and the
     * pen returns to the last row index as counted before the delete.
     */
    public final void newLine() {
        this.penLocationColumn = 0;
        if (getRowCount() == 0) {
            this.penLocationRow = 0;
            return;
        }
        this.penLocationRow++;
        if (this.penLocationRow >= getRowCount()) {
            deleteRow(0);
            this.penLocationRow--;
        }
    }

    /**
     * Empties the current row and returns the pen to column 0; the stored pen styles of that row
     * are not touched.
     */
    public final void clearLine() {
        this.penLocationColumn = 0;
        this.set(this.penLocationRow, 0, "");
    }

    // ************************* DELEGATE METHODS TO WINDOW STYLE
    // ***********************

    public final Color getBorderColor() {
        // This accessor and those below it read from the held WindowStyle.
        return this.windowStyle.getBorderColor();
    }

    public final EdgeType getBorderType() {
        return this.windowStyle.getBorderType();
    }

    public final DisplayEffect getDisplayEffect() {
        return this.windowStyle.getDisplayEffect();
    }

    public final Direction getEffectDirection() {
        return this.windowStyle.getEffectDirection();
    }

    public final int getEffectSpeed() {
        return this.windowStyle.getEffectSpeed();
    }

    public final Color getFillColor() {
        return this.windowStyle.getFillColor();
    }

    public final Opacity getFillOpacity() {
        return this.windowStyle.getFillOpacity();
    }

    public final Justification getJustify() {
        return this.windowStyle.getJustify();
    }

    public final Direction getPrintDirection() {
        return this.windowStyle.getPrintDirection();
    }

    public final Direction getScrollDirection() {
        return this.windowStyle.getScrollDirection();
    }

    public final boolean isWordWrap() {
        return this.windowStyle.isWordWrap();
    }

    // ************************* HELPER METHODS
    // *******************************************
    protected String processLineSize(String line) {
        // Cuts lines longer than the window's column count down to that count; null passes
        // through.
        if (line == null) {
            return null;
        }
        if (line.length() > getColumnCount()) {
            line = line.substring(0, getColumnCount());
        }
        return line;
    }

    // ************************* OVERRIDDEN OBJECT METHODS
    // ****************************************
    @Override
    public String toString() {
        // Lists the id, anchor point, positioning mode and anchor coordinates, followed by the
        // text model's own description.
        return "Window" + getWindowId() + " AnchorPoint=" + getAnchorPoint() + " Relative=" + isRelativePositioning() + " AnchorVertical=" + getAnchorVertical() +
                " AnchorHorizontal=" + getAnchorHorizontal() + " " + super.toString();
    }
}
