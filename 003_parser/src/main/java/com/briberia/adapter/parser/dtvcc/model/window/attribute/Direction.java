package com.briberia.adapter.parser.dtvcc.model.window.attribute;

/**
 * Enumeration of the text flow direction of a window
 */
public enum Direction {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT,
    TOP_TO_BOTTOM,
    BOTTOM_TO_TOP;
    
    /**
     * converts an Integer in a Direction
     * @param direction
     * @return
     */
    public final static Direction getDirection(int direction) {
        // IDs of 4 or more give LEFT_TO_RIGHT. Otherwise the ID is the ordinal, so 3 gives
        // BOTTOM_TO_TOP.
        if( direction >= Direction.values().length )
            return Direction.LEFT_TO_RIGHT;
        else
            return Direction.values()[direction];
    }
}
