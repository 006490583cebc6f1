package com.briberia.adapter.parser.wst.tables;

public final class CyrillicG_2
{
    private static final char[]  cyrG2 = {
        /*Cyrillic Font is currently unsupported...*/
    };

    /**
     * Returns the Cyrillic G2 character set.
     *
     * @return a static character array
     */
    public static char[] get()
    {
        return cyrG2;
    }
}
