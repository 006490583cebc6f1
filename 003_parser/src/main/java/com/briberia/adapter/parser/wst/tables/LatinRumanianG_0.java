package com.briberia.adapter.parser.wst.tables;

public final class LatinRumanianG_0
{
    private static final char[] charset = {
        ' ', '!', '"', '#', '\u00A4', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.', '/',  // 0x20
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '<', '=', '>', '?',  // 0x30
        '\u0162', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',  // 0x40
        'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\u00C2', '\u015E', '\u0102', '\u00CE', '\u0131',  // 0x50
        '\u0163', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',  // 0x60
        'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '\u00E2', '\u015F', '\u0103', '\u00EE', '\u25A0',  // 0x70
    };

    /**
     * Returns the Latin G0 set with the Rumanian national option subset.
     *
     * @return a static character array
     */
    public static char[] get()
    {
        return charset;
    }
}
