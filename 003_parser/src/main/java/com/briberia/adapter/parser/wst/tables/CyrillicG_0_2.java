package com.briberia.adapter.parser.wst.tables;

public final class CyrillicG_0_2
{
    private static final char[] charset = {
        ' ', '!', '"', '#', '$', '%', '\u044B', '\'', '(', ')', '*', '+', ',', '-', '.', '/',  // 0x20
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '<', '=', '>', '?',  // 0x30
        '\u042E', '\u0410', '\u0411', '\u0426', '\u0414', '\u0415', '\u0424', '\u0413', '\u0425', '\u0418', '\u0419', '\u041A', '\u041B', '\u041C', '\u041D', '\u041E',  // 0x40
        '\u041F', '\u042F', '\u0420', '\u0421', '\u0422', '\u0423', '\u0416', '\u0412', '\u042C', '\u042A', '\u0417', '\u0428', '\u042D', '\u0429', '\u0427', '\u042B',  // 0x50
        '\u044E', '\u0430', '\u0431', '\u0446', '\u0434', '\u0435', '\u0444', '\u0433', '\u0445', '\u0438', '\u0439', '\u043A', '\u043B', '\u043C', '\u043D', '\u043E',  // 0x60
        '\u043F', '\u044F', '\u0440', '\u0441', '\u0442', '\u0443', '\u0436', '\u0432', '\u044C', '\u044A', '\u0437', '\u0448', '\u044D', '\u0449', '\u0447', '\u25A0',  // 0x70
    };

    /**
     * Returns the Cyrillic G0 primary set, option 2 (Russian/Bulgarian).
     *
     * @return a static character array
     */
    public static char[] get()
    {
        return charset;
    }
}
