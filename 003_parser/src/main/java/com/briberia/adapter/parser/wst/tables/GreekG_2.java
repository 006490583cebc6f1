package com.briberia.adapter.parser.wst.tables;

public final class GreekG_2
{
    private static final char[] charset = {
        ' ', 'a', 'b', '\u00A3', 'e', 'h', 'i', '\u00A7', ':', '\u2018', '\u201C', 'k', '\u2190', '\u2191', '\u2192', '\u2193',  // 0x20
        '\u00B0', '\u00B1', '\u00B2', '\u00B3', 'x', 'm', 'n', 'p', '\u00F7', '\u2019', '\u201D', 't', '\u00BC', '\u00BD', '\u00BE', 'x',  // 0x30
        '\0', '`', '\u00B4', '\u02C6', '\u02DC', '\u00AF', '\u02D8', '\u02D9', '\u00A8', '.', '\u02DA', '\u00B8', '_', '\u02DD', '\u02DB', '\u02C7',  // 0x40
        '?', '\u00B9', '\u00AE', '\u00A9', '\u2122', '\u266A', '\u20AC', '\u2030', '\u03B1', '\u038A', '\u038E', '\u038F', '\u215B', '\u215C', '\u215D', '\u215E',  // 0x50
        'C', 'D', 'F', 'G', 'J', 'L', 'Q', 'R', 'S', 'U', 'V', 'W', 'Y', 'Z', '\u0386', '\u0389',  // 0x60
        'c', 'd', 'f', 'g', 'j', 'l', 'q', 'r', 's', 'u', 'v', 'w', 'y', 'z', '\u0388', '\u25A0',  // 0x70
    };

    /**
     * "A Greek character set .. is used in Greek transmissions; this is
     * designated as G2 as there is some commonality with the Latin Official
     * supplementary set."
     *
     * @return a static character array
     */
    public static char[] get()
    {
        return charset;
    }
}
