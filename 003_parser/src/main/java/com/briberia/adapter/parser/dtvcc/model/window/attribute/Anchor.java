package com.briberia.adapter.parser.dtvcc.model.window.attribute;

/**
 * the change of how the window grows depending on the anchor location
 */
public enum Anchor {
    TOP_LEFT,
    TOP_CENTER,
    TOP_RIGHT,
    MIDDLE_LEFT,
    MIDDLE_CENTER,
    MIDDLE_RIGHT,
    BOTTOM_LEFT, 
    BOTTOM_CENTER,
    BOTTOM_RIGHT;

    /**
     * converters the ID into an Anchor
     * @param anchorID
     * @return
     */
    public static final Anchor getAnchor(int anchorID) {
        // IDs of 9 or more fall back to TOP_LEFT. Smaller IDs are ordinals, so 4 gives
        // MIDDLE_CENTER.
        if( anchorID >= values().length ) {
            return Anchor.TOP_LEFT;
        }
        else {
            return Anchor.values()[anchorID];
        }
    }
}
