package com.briberia.adapter.parser.dtvcc.model.window.attribute;

import java.awt.Color;

/**
 *  A PenColor object gathers together a group of color information
 *  relating to a Pen
 */
public final class PenColor {

    /**
     * The fields are final and set only in the constructor, so an instance does not change after
     * creation.
     */
    private final Color fgColor;
    private final Opacity fgOpacity;
    private final Color bgColor;
    private final Opacity bgOpacity;
    private final Color edgeColor;

    /**
     * Ctor
     * @param fgColor
     * @param fgOpacity
     * @param bgColor
     * @param bgOpacity
     * @param edgeColor
     */
    public PenColor(Color fgColor, Opacity fgOpacity,
                     Color bgColor, Opacity bgOpacity,
                     Color edgeColor) {
        this.fgColor = fgColor;
        this.fgOpacity = fgOpacity;
        this.bgColor = bgColor;
        this.bgOpacity = bgOpacity;
        this.edgeColor = edgeColor;
    }

    /**
     * returns the color of the background
     * @return
     */
    public final Color getBgColor() {
        return bgColor;
    }

    /**
     * returns the Opacity of the background
     * @return
     */
    public final Opacity getBgOpacity() {
        return bgOpacity;
    }

    /**
     * returns the color of the drawing edges of the character
     * @return
     */
    public final Color getEdgeColor() {
        return edgeColor;
    }

    /**
     * returns the color of the character
     * @return
     */
    public final Color getFgColor() {
        return fgColor;
    }

    /**
     * return the Opacity of the character
     * @return
     */
    public final Opacity getFgOpacity() {
        return fgOpacity;
    }

    @Override
    public boolean equals(Object o) {

        boolean result = true;

        // Only another PenColor can be equal, so null or any other type gives false.
        if( o != null && o.getClass().equals(this.getClass())) {
            PenColor pc = (PenColor)o;

            // Each field is compared with !=, so the Colors must be the same instances, not merely
            // equal values. A null field matches only null.
            if( pc.fgColor != this.fgColor ) {
                result = false;
            }
            else if( pc.fgOpacity != this.fgOpacity ) {
                result = false;
            }
            else if( pc.bgColor != this.bgColor ) {
                result = false;
            }
            else if( pc.bgOpacity != this.bgOpacity ) {
                result = false;
            }
            else if( pc.edgeColor != this.edgeColor ) {
                result = false;
            }
        }
        else {
            result = false;
        }

        return result;
    }

    /**
     * Returning 0 for every instance keeps hashes consistent with equals, and all instances share
     * one bucket in hash-based collections.
     */
    @Override
    public int hashCode() {
        // constant hash, consistent with equals
        return 0;
    }

}
