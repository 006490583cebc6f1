package com.briberia.adapter.parser.dtvcc.model.window.attribute;

/**
 *  Enumeration of text tags.
 * The text tag provides information about the nature of the text
 * transmitted in the caption service
 */
public enum TextTag {

    DIALOG,
    SOURCE_OR_SPEAKER_ID,
    ELECTRONICALLY_REPRODUCED_VOICE,
    DIALOG_IN_LANGUAGE_OTHER_THAN_PRIMARY,
    VOICEOVER,
    AUDIBLE_TRANSLATION,
    SUBTITLE_TRANSLATION,
    VOICE_QUALITY_DESCRIPTION,
    SONG_LYRICS,
    SOUND_EFFECT_DESCRIPTION,
    MUSICAL_SCORE_DESCRIPTION,
    EXPLETIVE,
    /**
     * The UNDEFINED placeholders hold positions 12 to 14 so that ID 15 still maps to
     * TEXT_NOT_TO_BE_DISPLAYED.
     */
    UNDEFINED_12,
    UNDEFINED_13,
    UNDEFINED_14,
    TEXT_NOT_TO_BE_DISPLAYED;

    
    /**
     * converts Integer in TextTag
     * @param textTag
     * @return
     */
    public final static TextTag getTextTag(int textTag) {
        // Unlike the other converters, this returns null for IDs of 16 or more, so callers must
        // handle a null tag.
        if( textTag >= TextTag.values().length ) {
            return null;
        }
        else{
            return TextTag.values()[textTag];
        }
    }
    
}
