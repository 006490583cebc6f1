package com.briberia.adapter.parser.wst.tables;

public final class LatinSlovG_0
{
    private static final char[] charset = {
        ' ', '!', '"', '#', '\u016F', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.', '/',  // 0x20
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '<', '=', '>', '?',  // 0x30
        '\u010D', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',  // 0x40
        'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\u0165', '\u017E', '\u00FD', '\u00ED', '\u0159',  // 0x50
        '\u00E9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',  // 0x60
        'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '\u00E1', '\u011B', '\u00FA', '\u0161', '\u25A0',  // 0x70
    };

    /**
     * Returns the Latin G0 set with the Czech/Slovak national option subset.
     *
     * @return a static character array
     */
    public static char[] get()
    {
        return charset;
    }
}
