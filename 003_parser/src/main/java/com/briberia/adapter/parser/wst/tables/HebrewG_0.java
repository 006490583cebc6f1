package com.briberia.adapter.parser.wst.tables;

public final class HebrewG_0
{
    private static final char[] charset = {
        ' ', '!', '"', '#', '$', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.', '/',  // 0x20
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '<', '=', '>', '?',  // 0x30
        '@', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',  // 0x40
        'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\u2190', '\u00BD', '\u2192', '\u2191', '#',  // 0x50
        '\u05D0', '\u05D1', '\u05D2', '\u05D3', '\u05D4', '\u05D5', '\u05D6', '\u05D7', '\u05D8', '\u05D9', '\u05DA', '\u05DB', '\u05DC', '\u05DD', '\u05DE', '\u05DF',  // 0x60
        '\u05E0', '\u05E1', '\u05E2', '\u05E3', '\u05E4', '\u05E5', '\u05E6', '\u05E7', '\u05E8', '\u05E9', '\u05EA', '\u20AA', '\u2016', '\u00BE', '\u00F7', '\u25A0',  // 0x70
    };

    /**
     * Returns the Hebrew G0 primary set.
     *
     * @return a static character array
     */
    public static char[] get()
    {
        return charset;
    }
}
