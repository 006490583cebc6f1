package com.briberia.adapter.parser.wst.tables;

public final class LatinSpanishG_0
{
    private static final char[] charset = {
        ' ', '!', '"', '\u00E7', '$', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.', '/',  // 0x20
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '<', '=', '>', '?',  // 0x30
        '\u00A1', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',  // 0x40
        'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\u00E1', '\u00E9', '\u00ED', '\u00F3', '\u00FA',  // 0x50
        '\u00BF', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',  // 0x60
        'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '\u00FC', '\u00F1', '\u00E8', '\u00E0', '\u25A0',  // 0x70
    };

    /**
     * Returns the Latin G0 set with the Portuguese/Spanish national option subset.
     *
     * @return a static character array
     */
    public static char[] get()
    {
        return charset;
    }
}
