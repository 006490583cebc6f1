package com.briberia.adapter.parser.dtvcc.model.window.attribute;

/**
 * A FontStyle defines which FontStyle should be used for rendering
 * the text characters
 */
public enum FontStyle {

    DEFAULT,
    MONOSPACED_WITH_SERIFS,
    PROPORTIONALLY_SPACED_WITH_SERIFS,
    MONOSPACED_WITHOUT_SERIFS,
    PROPORTIONALLY_SPACED_WITHOUT_SERIFS,
    CASUAL_FONT_TYPE,
    CURSIVE_FONT_TYPE,
    SMALL_CAPITALS;

   /**
    * IDs of 8 or more fall back to DEFAULT. Otherwise the ID is the ordinal, so 7 gives
    * SMALL_CAPITALS and the constant order must stay fixed.
    */
   public final static FontStyle getFontStyle(int fontStyle) {
       if( fontStyle >= FontStyle.values().length )
           return FontStyle.DEFAULT;
       else
           return FontStyle.values()[fontStyle];
   }
}
