package com.briberia.adapter.parser.wst.tables;

public final class LatinEstonianG_0
{
    private static final char[] charset = {
        ' ', '!', '"', '#', '\u00F5', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.', '/',  // 0x20
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '<', '=', '>', '?',  // 0x30
        '\u0160', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',  // 0x40
        'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\u00C4', '\u00D6', '\u017D', '\u00DC', '\u00D5',  // 0x50
        '\u0161', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',  // 0x60
        'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '\u00E4', '\u00F6', '\u017E', '\u00FC', '\u25A0',  // 0x70
    };

    /**
     * Returns the Latin G0 set with the Estonian national option subset.
     *
     * @return a static character array
     */
    public static char[] get()
    {
        return charset;
    }
}
