package com.briberia.adapter.parser.dtvcc.model.window.attribute;

/**
 *  Enumeration of justification that can be applied to a windows content.
 * @see com.briberia.adapter.parser.dtvcc.model.window.Window
 */
public enum Justification {
    LEFT,
    RIGHT,
    CENTER,
    FULL;
    
    /**
     * converts an Integer in a Justification
     * @param justification
     * @return
     */
    public final static Justification getJustification(int justification) {
        // IDs of 4 or more fall back to LEFT. The mapping follows the ordinal, so 1 is RIGHT and 2
        // is CENTER.
        if( justification >= Justification.values().length ) {
            return Justification.LEFT;
        }
        else {
            return Justification.values()[justification];
        }
    }
}
