package com.briberia.adapter.parser.wst.tables;

public final class LatinFrenchG_0
{
    private static final char[] charset = {
        ' ', '!', '"', '\u00E9', '\u00EF', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.', '/',  // 0x20
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '<', '=', '>', '?',  // 0x30
        '\u00E0', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',  // 0x40
        'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\u00EB', '\u00EA', '\u00F9', '\u00EE', '#',  // 0x50
        '\u00E8', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',  // 0x60
        'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '\u00E2', '\u00F4', '\u00FB', '\u00E7', '\u25A0',  // 0x70
    };

    /**
     * Returns the Latin G0 set with the French national option subset.
     *
     * @return a static character array
     */
    public static char[] get()
    {
        return charset;
    }
}
