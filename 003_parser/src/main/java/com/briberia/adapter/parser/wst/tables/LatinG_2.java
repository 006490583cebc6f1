package com.briberia.adapter.parser.wst.tables;

public final class LatinG_2
{
    private static final char[]  charset = {
        ' ', '\u00A1', '\u00A2', '\u00A3', '$', '\u00A5', '#', '\u00A7', '\u00A4', '\u2018', '\u201C', '\u00AB', '\u2190', '\u2191', '\u2192', '\u2193',  // 0x20
        '\u00B0', '\u00B1', '\u00B2', '\u00B3', '\u00D7', '\u00B5', '\u00B6', '\u00B7', '\u00F7', '\u2019', '\u201D', '\u00BB', '\u00BC', '\u00BD', '\u00BE', '\u00BF',  // 0x30
        '\0', '`', '\u00B4', '\u02C6', '\u02DC', '\u00AF', '\u02D8', '\u02D9', '\u00A8', '.', '\u02DA', '\u00B8', '_', '\u02DD', '\u02DB', '\u02C7',  // 0x40
        '\u2015', '\u00B9', '\u00AE', '\u00A9', '\u2122', '\u266A', '\u20AC', '\u2030', '\u03B1', '\0', '\0', '\0', '\u215B', '\u215C', '\u215D', '\u215E',  // 0x50
        '\u03A9', '\u00C6', '\u0110', '\u00AA', '\u0126', '\0', '\u0132', '\u013F', '\u0141', '\u00D8', '\u0152', '\u00BA', '\u00DE', '\u0166', '\u014A', '\u0149',  // 0x60
        '\u0138', '\u00E6', '\u0111', '\u00F0', '\u0127', '\u0131', '\u0133', '\u0140', '\u0142', '\u00F8', '\u0153', '\u00DF', '\u00FE', '\u0167', '\u014B', '\u25A0',  // 0x70
    };

    /**
     * "The (extended) Latin Supplementary (G2) set, includes various accents,
     * special characters and ligatures.  This set is divided into two subsets
     * (G2 - 1) and (G2 - 2)."
     *
     * @return a static character array
     */
    public static char[] get()
    {
        return charset;
    }
}
