package com.briberia.adapter.parser.wst.tables;

public final class ArabicG_2
{
    private static final char[] charset = {
        ' ', '\0', '\0', '\0', '\0', '\0', '\0', '\0', '\0', '\0', '\0', '\0', '\0', '\0', '\0', '\0',  // 0x20
        '\u0660', '\u0661', '\u0662', '\u0663', '\u0664', '\u0665', '\u0666', '\u0667', '\u0668', '\u0669', '\0', '\0', '\0', '\0', '\0', '\0',  // 0x30
        '\u00E0', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',  // 0x40
        'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\u00EB', '\u00EA', '\u00F9', '\u00EE', '\0',  // 0x50
        '\u00E9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',  // 0x60
        'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '\u00E2', '\u00F4', '\u00FB', '\u00E7', '\0',  // 0x70
    };

    /**
     * Returns the Arabic G2 supplementary set: Arabic-Indic digits and the Latin
     * letters with French accents; positions without a known glyph hold '\0'.
     *
     * @return a static character array
     */
    public static char[] get()
    {
        return charset;
    }
}
