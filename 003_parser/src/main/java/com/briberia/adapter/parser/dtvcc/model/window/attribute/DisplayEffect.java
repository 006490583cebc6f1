package com.briberia.adapter.parser.dtvcc.model.window.attribute;

/**
 * Enumeration of special effects that may apply if the window is displayed
 */
public enum DisplayEffect {

    SNAP,
    FADE,
    WIPE;

    /**
     * converters the ID into an DisplayEffect
     * @param effect
     * @return
     */
    public final static DisplayEffect getDisplayEffect(int effect) {
        // IDs of 3 or more fall back to SNAP. By ordinal, 1 gives FADE and 2 gives WIPE.
        if( effect >= DisplayEffect.values().length ) {
            return SNAP;
        }
        else{
            return DisplayEffect.values()[effect];
        }
    }
}
