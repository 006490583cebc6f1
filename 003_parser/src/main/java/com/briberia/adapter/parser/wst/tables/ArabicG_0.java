package com.briberia.adapter.parser.wst.tables;

public final class ArabicG_0
{
    private static final char[] charset = {
        /* Arabic letters in their contextual forms; a best-effort reading of the standard's
         * table, with '\0' where the glyph is not known. */
        ' ', '!', '"', '\u00A3', '$', '%', '\0', '\0', ')', '(', '*', '+', '\u060C', '-', '.', '/',  // 0x20
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', '\u061B', '>', '=', '<', '\u061F',  // 0x30
        '\uFE94', '\u0621', '\uFE92', '\u0628', '\uFE98', '\u062A', '\uFE8E', '\u0627', '\uFE91', '\uFE97', '\uFE9B', '\uFE9F', '\uFEA3', '\uFEA7', '\uFEA9', '\uFEAB',  // 0x40
        '\uFEAD', '\uFEAF', '\uFEB3', '\uFEB7', '\uFEBB', '\uFEBF', '\uFEC3', '\uFEC7', '\uFECB', '\uFECF', '\uFE9C', '\uFEA0', '\uFEA4', '\uFEA8', '#', '\0',  // 0x50
        '\u0640', '\uFED3', '\uFED7', '\uFEDB', '\uFEDF', '\uFEE3', '\uFEE7', '\uFEEB', '\uFEED', '\uFEEF', '\uFEF3', '\uFE99', '\uFE9D', '\uFEA1', '\uFEA5', '\uFEF4',  // 0x60
        '\uFEF0', '\uFE8C', '\uFED1', '\uFED5', '\uFED9', '\uFEDD', '\uFEE1', '\uFEE5', '\uFEE9', '\uFEEE', '\uFEF2', '\uFE9A', '\uFE9E', '\uFEA2', '\uFEA6', '\u25A0',  // 0x70
    };

    /**
     * Returns the Arabic character set in its de facto, single configuration.
     *
     * @return a static character array
     */
    public static char[] get()
    {
        return charset;
    }
}
