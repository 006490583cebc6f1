package com.briberia.adapter.parser.wst.tables;

public final class LatinSwedishG_0
{
    private static final char[] charset = {
        ' ', '!', '"', '#', '\u00A4', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.', '/',  // 0x20
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '<', '=', '>', '?',  // 0x30
        '\u00C9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',  // 0x40
        'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\u00C4', '\u00D6', '\u00C5', '\u00DC', '_',  // 0x50
        '\u00E9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',  // 0x60
        'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '\u00E4', '\u00F6', '\u00E5', '\u00FC', '\u25A0',  // 0x70
    };

    /**
     * Returns the Latin G0 set with the Swedish/Finnish/Hungarian national option subset.
     *
     * @return a static character array
     */
    public static char[] get()
    {
        return charset;
    }
}
