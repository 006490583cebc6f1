package com.briberia.adapter.parser.dtvcc.model.window.attribute;

/**
 * the attribute defines how translucent a windows should be rendered
 */
public enum Opacity {

    SOLID,
    FLASH,
    TRANSLUCENT,
    TRANSPARENT;

    /**
     * converter
     * @param opacity
     * @return
     */
    public final static Opacity getOpacity(int opacity) {
        // IDs of 4 or more fall back to SOLID, and 2 gives TRANSLUCENT.
        if( opacity >= Opacity.values().length ) {
            return Opacity.SOLID;
        }
        else {
            return Opacity.values()[opacity];
        }
    }
}
