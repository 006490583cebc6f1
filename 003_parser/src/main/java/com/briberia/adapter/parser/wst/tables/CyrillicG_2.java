/*
 * Holds a 96-entry character table for codes 0x20 to 0x7F, one row of 16 per trailing comment,
 * with '\0' for codes that have no character.
 */
package com.briberia.adapter.parser.wst.tables;

public final class CyrillicG_2
{
    private static final char[]  cyrG2 = {
        ' ', '\u00A1', '\u00A2', '\u00A3', '\0', '\u00A5', '#', '\u00A7', '\0', '\u2018', '\u201C', '\u00AB', '\u2190', '\u2191', '\u2192', '\u2193',  // 0x20
        '\u00B0', '\u00B1', '\u00B2', '\u00B3', '\u00D7', '\u00B5', '\u00B6', '\u00B7', '\u00F7', '\u2019', '\u201D', '\u00BB', '\u00BC', '\u00BD', '\u00BE', '\u00BF',  // 0x30
        '\0', '`', '\u00B4', '\u02C6', '\u02DC', '\u00AF', '\u02D8', '\u02D9', '\u00A8', '.', '\u02DA', '\u00B8', '_', '\u02DD', '\u02DB', '\u02C7',  // 0x40
        '\u2015', '\u00B9', '\u00AE', '\u00A9', '\u2122', '\u266A', '\u20AC', '\u2030', '\u03B1', '\u0141', '\u0142', '\u00DF', '\u215B', '\u215C', '\u215D', '\u215E',  // 0x50
        'D', 'E', 'F', 'G', 'I', 'J', 'K', 'L', 'N', 'Q', 'R', 'S', 'U', 'V', 'W', 'Z',  // 0x60
        'd', 'e', 'f', 'g', 'i', 'j', 'k', 'l', 'n', 'q', 'r', 's', 'u', 'v', 'w', 'z',  // 0x70
    };

    /**
     * Returns the Cyrillic G2 character set.
     *
     * @return a static character array
     */
    public static char[] get()
    {
        // Returns the shared static array rather than a copy, so a write by any caller changes the
        // table for every other caller.
        return cyrG2;
    }
}
