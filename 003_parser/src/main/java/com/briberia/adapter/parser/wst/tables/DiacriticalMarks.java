package com.briberia.adapter.parser.wst.tables;

public final class DiacriticalMarks
{
    private static final char           KSPACE = 0x20;
    private static final char[][] diac = {
    };

    /**
     * Obtains the full diacritical glyph by simply using the codes that were
     * received from the transport packet.
     *
     * @param accent the diacritical accent
     * @param letter the base letter
     *
     * @return the amalgamated glyph, or '\0' if a code is out of range
     */
    public static char getCharacter(int accent, int letter)
    {
        char result = '\0';
        if (accent >= 0x01 && accent <= 0x0F)
        {
            if (letter >= 0x41 && letter <= 0x7A)
                result = diac[(accent - 1)][letter - 0x41];
        }
        return result;
    }
}
