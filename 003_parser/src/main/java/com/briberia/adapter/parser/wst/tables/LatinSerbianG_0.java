package com.briberia.adapter.parser.wst.tables;

public final class LatinSerbianG_0
{
    private static final char[] charset = {
        ' ', '!', '"', '#', '\u00CB', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.', '/',  // 0x20
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '<', '=', '>', '?',  // 0x30
        '\u010C', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',  // 0x40
        'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\u0106', '\u017D', '\u0110', '\u0160', '\u00EB',  // 0x50
        '\u010D', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',  // 0x60
        'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '\u0107', '\u017E', '\u0111', '\u0161', '\u25A0',  // 0x70
    };

    /**
     * Returns the Latin G0 set with the Serbian/Croatian/Slovenian national option subset.
     *
     * @return a static character array
     */
    public static char[] get()
    {
        return charset;
    }
}
