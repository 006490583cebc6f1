package com.briberia.adapter.parser.wst.tables;

public final class LatinG_2
{
    private static final char[]  charset = {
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
