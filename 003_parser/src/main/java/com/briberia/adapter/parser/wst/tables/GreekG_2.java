package com.briberia.adapter.parser.wst.tables;

public final class GreekG_2
{
    private static final char[] charset = {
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
