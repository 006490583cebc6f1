package com.briberia.adapter.parser.wst.tables;

public final class ArabicG_0
{
    private static final char[] charset = {
        /*Arabic Font is currently unsupported...*/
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
