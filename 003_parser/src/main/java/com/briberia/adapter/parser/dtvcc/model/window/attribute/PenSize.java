package com.briberia.adapter.parser.dtvcc.model.window.attribute;

/**
 * the Pen defines the size of a character or string of characters
 * @see com.briberia.adapter.parser.dtvcc.model.window.Window
 */
public enum PenSize {

    SMALL,
    STANDARD,
    LARGE;

    public final static PenSize getPenSize(int penSize) {
        // ID 3 maps to LARGE before the range check, since there is no ordinal 3. So 0 gives
        // SMALL, 1 STANDARD, 2 and 3 LARGE, and 4 or more STANDARD.
        if( penSize == 0x3 )
            return LARGE;
        else if( penSize >= PenSize.values().length )
            return STANDARD;
        else
            return PenSize.values()[penSize];
    }
}
