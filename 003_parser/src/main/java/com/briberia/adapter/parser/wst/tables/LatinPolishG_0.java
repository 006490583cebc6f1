package com.briberia.adapter.parser.wst.tables;

public final class LatinPolishG_0
{
    private static final char[] charset = {
        ' ', '!', '"', '#', '\u0144', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.', '/',  // 0x20
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '<', '=', '>', '?',  // 0x30
        '\u0105', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',  // 0x40
        'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\u01B5', '\u015A', '\u0141', '\u0107', '\u00F3',  // 0x50
        '\u0119', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',  // 0x60
        'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '\u017C', '\u015B', '\u0142', '\u017A', '\u25A0',  // 0x70
    };

    /**
     * Returns the Latin G0 set with the Polish national option subset.
     *
     * @return a static character array
     */
    public static char[] get()
    {
        return charset;
    }
}
