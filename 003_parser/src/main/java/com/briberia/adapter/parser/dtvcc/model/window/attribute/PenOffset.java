package com.briberia.adapter.parser.dtvcc.model.window.attribute;

/**
 * a PenOffset defines if a Character should be drawn as normal, super- or
 * subscript.
 */
public enum PenOffset {
    SUBSCRIPT,
    NORMAL,
    SUPERSCRIPT;

    /**
     * converter
     * @param penOffset
     * @return
     */
    public final static PenOffset getPenOffset(int penOffset){
        // IDs of 3 or more fall back to NORMAL. By ordinal, 0 is SUBSCRIPT and 1 is NORMAL.
        if( penOffset >= PenOffset.values().length ) {
            return PenOffset.NORMAL;
        }
        else {
            return PenOffset.values()[penOffset];
        }
    }
}
