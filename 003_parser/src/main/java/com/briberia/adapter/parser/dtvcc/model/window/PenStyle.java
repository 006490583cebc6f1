package com.briberia.adapter.parser.dtvcc.model.window;

import com.briberia.adapter.parser.dtvcc.model.window.attribute.EdgeType;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.FontStyle;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.Opacity;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.PenAttributes;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.PenColor;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.PenOffset;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.PenSize;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.TextTag;
import com.briberia.monako.data.types.TextModelPen;

import java.awt.Color;
import java.util.Objects;

/**
 * General pen style class for both 608 and 708 text. Supports font, color,
 * italic underlined etc attributes.
 */
public final class PenStyle implements TextModelPen {

    /**
     * Either part may be null because no constructor checks it. The getters then return null, or
     * false for the boolean ones, instead of throwing.
     */
    private final PenAttributes penAttributes;

    private final PenColor penColor;

    /**
     * General pen style class for both 608 and 708 text. Supports font, color,
     * italic underlined etc attributes.
     * 
     * @param penAttributes
     *            Pen attributes.
     * @param penColor
     *            Pen color.
     */
    public PenStyle(final PenAttributes penAttributes,
            final PenColor penColor) {
        // Stores the given objects themselves, not copies, so any later change through the
        // caller's reference shows here too.
        this.penAttributes = penAttributes;
        this.penColor = penColor;
    }// PenStyle(PenAttributes, PenColor)

    /**
     * General pen style class for both 608 and 708 text. Supports font, color,
     * italic underlined etc attributes.
     * 
     * @param size
     *            pen size.
     * @param font
     *            pen font.
     * @param textTag
     *            pen text tag.
     * @param offset
     *            pen offset.
     * @param italic
     *            italic attribute.
     * @param underline
     *            underline attribute.
     * @param edgeType
     *            pen edge type.
     * @param fgColor
     *            pen foreground color.
     * @param fgOpacity
     *            pen foreground opacity.
     * @param bgColor
     *            pen background color.
     * @param bgOpacity
     *            pen background opacity.
     * @param edgeColor
     *            pen edge color.
     */
    public PenStyle(final PenSize size, final FontStyle font,
            final TextTag textTag, final PenOffset offset,
            final boolean italic, final boolean underline,
            final EdgeType edgeType, final Color fgColor,
            final Opacity fgOpacity, final Color bgColor,
            final Opacity bgOpacity, final Color edgeColor) {
        // Builds both parts from the individual values and delegates; nothing is validated on the
        // way.
        this(new PenAttributes(size, font, textTag, offset, italic, underline,
                edgeType), new PenColor(fgColor, fgOpacity, bgColor, bgOpacity,
                edgeColor));
    }// PenStyle(PenSize, FontStyle, TextTag, PenOffset, boolean, boolean,
     // EdgeType, Color, Opacity, Color, Opacity, Color)

    /**
     * General pen style class for both 608 and 708 text. Supports font, color,
     * italic underlined etc attributes.
     * 
     * @param size
     *            pen size.
     * @param font
     *            pen font.
     * @param textTag
     *            pen text tag.
     * @param offset
     *            pen offset.
     * @param italic
     *            italic attribute.
     * @param underline
     *            underline attribute.
     * @param edgeType
     *            pen edge type.
     * @param penColor
     *            pen color.
     */
    public PenStyle(final PenSize size, final FontStyle font,
            final TextTag textTag, final PenOffset offset,
            final boolean italic, final boolean underline,
            final EdgeType edgeType, final PenColor penColor) {
        // Only the attribute part is built here; the given PenColor is kept exactly as passed,
        // including null.
        this(new PenAttributes(size, font, textTag, offset, italic, underline,
                edgeType), penColor);
    }// PenStyle(PenSize, FontStyle, TextTag, PenOffset, boolean, boolean,
     // EdgeType, PenColor)

    /**
     * General pen style class for both 608 and 708 text. Supports font, color,
     * italic underlined etc attributes.
     * 
     * @param penAttributes
     *            Pen attributes.
     * @param fgColor
     *            pen foreground color.
     * @param fgOpacity
     *            pen foreground opacity.
     * @param bgColor
     *            pen background color.
     * @param bgOpacity
     *            pen background opacity.
     * @param edgeColor
     *            pen edge color.
     */
    public PenStyle(final PenAttributes penAttributes, final Color fgColor,
            final Opacity fgOpacity, final Color bgColor,
            final Opacity bgOpacity, final Color edgeColor) {
        // Only the color part is built here; the given PenAttributes is kept exactly as passed,
        // including null.
        this(penAttributes, new PenColor(fgColor, fgOpacity, bgColor, bgOpacity,
                edgeColor));
    }// PenStyle(PenAttributes, Color, Opacity, Color, Opacity, Color)

    /**
     * @return Pen edge type.
     */
    public final EdgeType getEdgeType() {
        // A missing attribute part reads as null in these getters and as false in isItalic and
        // isUnderline.
        if (penAttributes == null) {
            return null;
        }// if
        return penAttributes.getEdgeType();
    }// getEdgeType()

    /**
     * @return Pen font style.
     */
    public final FontStyle getFont() {
        if (penAttributes == null) {
            return null;
        }// if
        return penAttributes.getFont();
    }// getFont()

    /**
     * @return Pen offset.
     */
    public final PenOffset getOffset() {
        if (penAttributes == null) {
            return null;
        }// if
        return penAttributes.getOffset();
    }// getOffset()

    /**
     * @return Pen size.
     */
    public final PenSize getSize() {
        if (penAttributes == null) {
            return null;
        }// if
        return penAttributes.getSize();
    }// getSize()

    /**
     * @return Pen text tag.
     */
    public final TextTag getTextTag() {
        if (penAttributes == null) {
            return null;
        }// if
        return penAttributes.getTextTag();
    }// getTextTag()

    /**
     * @return Whether pen style is italic.
     */
    public final boolean isItalic() {
        if (penAttributes == null) {
            return false;
        }// if
        return penAttributes.isItalic();
    }// isItalic()

    /**
     * @return Whether pen style is underlined.
     */
    public final boolean isUnderline() {
        if (penAttributes == null) {
            return false;
        }// if
        return penAttributes.isUnderline();
    }// isUnderline()

    /**
     * @return Pen background color style.
     */
    public final Color getBgColor() {
        // A missing color part makes every color and opacity getter return null.
        if (penColor == null) {
            return null;
        }// if
        return penColor.getBgColor();
    }// getBgColor()

    /**
     * @return Pen background opacity style.
     */
    public final Opacity getBgOpacity() {
        if (penColor == null) {
            return null;
        }// if
        return penColor.getBgOpacity();
    }// getBgOpacity()

    /**
     * @return Pen edge color style.
     */
    public final Color getEdgeColor() {
        if (penColor == null) {
            return null;
        }// if
        return penColor.getEdgeColor();
    }// getEdgeColor()

    /**
     * @return Pen foreground color style.
     */
    public final Color getFgColor() {
        if (penColor == null) {
            return null;
        }// if
        return penColor.getFgColor();
    }// getFgColor()

    /**
     * @return Pen foreground opacity style.
     */
    public final Opacity getFgOpacity() {
        if (penColor == null) {
            return null;
        }// if
        return penColor.getFgOpacity();
    }// getFgOpacity()

    /**
     * Returns the stored part itself, which may be null.
     */
    public final PenAttributes getPenAttributes() {
        return penAttributes;
    }// getPenAttributes()

    /**
     * Returns the stored part itself, which may be null.
     */
    public final PenColor getPenColor() {
        return penColor;
    }// getPenColor()

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(final Object obj) {
        // The classes must match exactly. Since PenStyle is final, only PenStyle instances can
        // compare equal.
        if ((obj != null) && obj.getClass().equals(getClass())) {
            final PenStyle penStyle = (PenStyle) obj;

            // Both parts are compared through their own equals, so two styles are equal only when
            // attributes and colors both match.
            if (!Objects.equals(penStyle.penAttributes, penAttributes)) {
                return false;
            }// if

            if (!Objects.equals(penStyle.penColor, penColor)) {
                return false;
            }// if

            return true;
        }// if
        return false;
    }// equals(Object)

    /**
     * Returns a constant hash code.
     */
    @Override
    public int hashCode() {
        // A constant stays consistent with equals whatever the parts hash to, but every PenStyle
        // lands in the same hash bucket.
        return 0;
    }// hashCode()

    /**
     * Returns String representation of pen colors.
     * 
     * @return String representation of pen background and foreground colors.
     */
    @Override
    public String toString() {
        // Only the two colors appear, so styles differing in font, size, opacity or edge print the
        // same. A missing color part prints as null.
        return "BG=" + getBgColor() + "," + "FG=" + getFgColor();
    }// toString()
}// class PenStyle
