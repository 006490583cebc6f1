package com.briberia.adapter.parser.wst.tables;

public final class LatinTurkishG_0
{
    private static final char[] charset = {
        ' ', '!', '"', '\u20A4', '\u011F', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.', '/',  // 0x20
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '<', '=', '>', '?',  // 0x30
        '\u0130', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',  // 0x40
        'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\u015E', '\u00D6', '\u00C7', '\u00DC', '\u011E',  // 0x50
        '\u0131', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',  // 0x60
        'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '\u015F', '\u00F6', '\u00E7', '\u00FC', '\u25A0',  // 0x70
    };

    /**
     * Returns the Latin G0 set with the Turkish national option subset.
     *
     * @return a static character array
     */
    public static char[] get()
    {
        return charset;
    }
}
