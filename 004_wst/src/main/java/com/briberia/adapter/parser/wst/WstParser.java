package com.briberia.adapter.parser.wst;

import com.briberia.adapter.parser.wst.tables.ArabicG_0;
import com.briberia.adapter.parser.wst.tables.ArabicG_2;
import com.briberia.adapter.parser.wst.tables.CyrillicG_0_1;
import com.briberia.adapter.parser.wst.tables.CyrillicG_0_2;
import com.briberia.adapter.parser.wst.tables.CyrillicG_0_3;
import com.briberia.adapter.parser.wst.tables.CyrillicG_2;
import com.briberia.adapter.parser.wst.tables.DiacriticalMarks;
import com.briberia.adapter.parser.wst.tables.GreekG_0;
import com.briberia.adapter.parser.wst.tables.GreekG_2;
import com.briberia.adapter.parser.wst.tables.HebrewG_0;
import com.briberia.adapter.parser.wst.tables.LatinEnglishG_0;
import com.briberia.adapter.parser.wst.tables.LatinEstonianG_0;
import com.briberia.adapter.parser.wst.tables.LatinFrenchG_0;
import com.briberia.adapter.parser.wst.tables.LatinG_0;
import com.briberia.adapter.parser.wst.tables.LatinG_2;
import com.briberia.adapter.parser.wst.tables.LatinGermanG_0;
import com.briberia.adapter.parser.wst.tables.LatinItalianG_0;
import com.briberia.adapter.parser.wst.tables.LatinLettishG_0;
import com.briberia.adapter.parser.wst.tables.LatinPolishG_0;
import com.briberia.adapter.parser.wst.tables.LatinRumanianG_0;
import com.briberia.adapter.parser.wst.tables.LatinSerbianG_0;
import com.briberia.adapter.parser.wst.tables.LatinSlovG_0;
import com.briberia.adapter.parser.wst.tables.LatinSpanishG_0;
import com.briberia.adapter.parser.wst.tables.LatinSwedishG_0;
import com.briberia.adapter.parser.wst.tables.LatinTurkishG_0;
import com.briberia.monako.data.types.TextModel;
import com.briberia.monako.data.types.TextModelChangeListener;
import com.briberia.monako.parser.spi.TextParserCallback;
import com.briberia.monako.parser.spi.TextParserException;
import com.briberia.monako.parser.spi.WstParserInterface;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class WstParser implements WstParserInterface, TextModelChangeListener {

    private static final Logger log = Logger.getLogger(WstParser.class);

    private static final boolean ENABLE_COLOR_DECODING = Boolean.parseBoolean(System.getProperty(WstParser.class.getCanonicalName() + ".ENABLE_COLOR_DECODING", "true"));

    private static final char CHAR_EMPTY = '\u0000';
    private static final char CHAR_SPACE = ' ';

    private static final int G0_SET = 0;

    private static final int G2_SET = 1;

    private static final int TOGGLE_DEFAULT = 0;

    private static final int TOGGLE_SECOND = 1;

    public static final int TTX_MAX_ROW = 25;

    public static final int TTX_MAX_COL = 40;

    public static final int TTX_LOC_DFLT = 0;
    public static final int TTX_LOC_POL = 1;
    public static final int TTX_LOC_TURK = 2;
    public static final int TTX_LOC_ROUM = 3;
    public static final int TTX_LOC_CYR = 4;
    public static final int TTX_LOC_GRE = 6;
    public static final int TTX_LOC_ARAB = 8;
    public static final int TTX_LOC_HEBR = 10;

    public static final int TTX_BADPARAMETER = -1;

    public static final int TTX_NOERROR = 0;

    public static final int TTX_NOTSUBTITLE = 1;

    public static final int TTX_BAD_CHARSET = 2;

    public static final int TTX_NOTSUPPORTED = 3;

    private TextModel textModel;


    private final WstParserData gPD = new WstParserData();
    private final WstRawParser rawParser = new WstRawParser();

    //region Code generation for test cases

    private int codeGeneration_Counter = 0;
    private int codeGeneration_PreviousPacket = -1;
    private int codeGeneration_FunctionCounter = 0;

    private void generateCodeForDebugging(int packet, byte[] data) {
        if (packet == 0 && codeGeneration_PreviousPacket != 0) {
            if (codeGeneration_PreviousPacket > 0)
                log.debug("} // generated code");
            log.debug("public void testKX11746_" + codeGeneration_FunctionCounter++ + "(WstParserInterface wstParser, TextHandler handler) throws Exception { // generated code");
            log.debug("String output; // generated code");
        }
        codeGeneration_PreviousPacket = packet;
        log.debug("byte[] test" + String.format("%08X", codeGeneration_Counter) + " = new byte[] " + ArrayUtils.toString(data) + "; // generated code");
        log.debug("wstParser.parse(test" + String.format("%08X", codeGeneration_Counter) + ", 0, sizeArray, 1000); // generated code");
        codeGeneration_Counter += 1;
    }

    //endregion

    private TextParserCallback callback = null;

    private boolean textModelChanged = false;

    @Override
    public void init(TextParserCallback call) {
        this.callback = call;

        gPD.setInhibitMosaic(false);
        gPD.setDefG0G2Subset(TTX_LOC_DFLT);
        gPD.setDefG0G2Charset(0);
        gPD.setCurrentCharset(getDefaultCharSet(G0_SET, TTX_LOC_DFLT, 0), -1);
        textModel = new TextModel(TextModel.TextMode.TELETEXT);
        textModel.setChangeListener(this);
    }

    @Override
    public void parse(byte[] buf, int index, int length, long timestamp) throws TextParserException {
        if (buf == null)
            throw new TextParserException();
        parseIt(buf, index, length, timestamp);
        if (textModelChanged && callback != null) {
            callback.handle(textModel);
            textModelChanged = false;
        }
    }

    private void parseIt(byte[] buf, int index, int length, long timestamp) {
        int i;
        byte currByte;
        StringBuffer sbLine = new StringBuffer();
        int packet;
        byte[] bytes;

        gPD.setInhibitMosaic(false);

        gPD.resetBoxes();

        rawParser.init(buf, index, length);

        packet = rawParser.getPacketID();
        bytes = rawParser.getData();
        byte[] data = new byte[length];
        System.arraycopy(buf, index, data, 0, length);

        if (log.isDebugEnabled())
            generateCodeForDebugging(packet, data);

        if (log.isDebugEnabled()) {

            if (packet > 0 && packet < 26) {
                log.debug("Packet: " + packet + " Subtitling: " + rawParser.getSubtitleFlag() + " Erase: " + rawParser.getEraseFlag());
                log.debug("Bytes [" + rawParser.byte0 + "] " + ArrayUtils.toString(bytes));
            } else {
                log.debug("Packet: " + packet + " Subtitling: " + rawParser.getSubtitleFlag() + " Erase: " + rawParser.getEraseFlag() + " Designation: " + rawParser.getDesignation());
                log.debug("Bytes [" + rawParser.byte0 + " (" + Integer.toBinaryString(rawParser.byte0 & 0xFF) + ") " + rawParser.byte1 + " (" + Integer.toBinaryString(rawParser.byte1 & 0xFF) + ")] " + ArrayUtils.toString(bytes));
            }
        }
        gPD.setInhibitToggle(false);
        gPD.setCurrToggle(TOGGLE_DEFAULT);

        if (packet == 0) {
            {

                gPD.clearCorrections();

                gPD.setCurrGroup(TOGGLE_DEFAULT);
                gPD.setDefG0G2Subset(rawParser.getPkt0Subset());		// set character subset
                gPD.setCurrentCharset(getOptionSet(gPD.getDefG0G2Charset(), gPD.getDefG0G2Subset()), packet);


                if (gPD.getCurrentCharset() != null) {
                    for (i = 0; i < 32; i++) {
                        currByte = (byte) (bytes[i] & 0x7f);
                        if (isCharacterDisplayable(currByte)) {
                            int ind = currByte - 0x20;

                            sbLine.append(gPD.getCurrentChar(ind));
                        } else
                            sbLine.append(CHAR_EMPTY); // empty check! should only check parity bit
                    }
                    if (rawParser.getEraseFlag())
                        textModel.clear();

                    gPD.setSubtitle(rawParser.getSubtitleFlag());
                    if (!gPD.isSubtitle()  && log.isDebugEnabled()) {
                        log.debug("WST Parser: is not subtitle");
                    }
                } else {
                    if (log.isDebugEnabled())
                        log.debug("WST Parser: invalid character set selected in packet " + packet);
                }
            }
        } else if (packet >= 1 && packet < TTX_MAX_ROW) {
            if (gPD.isSubtitle()) {
                if (ENABLE_COLOR_DECODING) {
                    textModel.setPen(packet - 1, WstPenStyle.WHITE);
                }
                gPD.setCurrentCharset(getOptionSet(gPD.getDefG0G2Charset(), gPD.getDefG0G2Subset()), packet);


                if (gPD.getCurrentCharset() != null) {
                    for (i = 0; i < TTX_MAX_COL; i++) {
                        byte parity = checkParity(bytes[i]);
                        if (parity == 0) { // parity error
                            sbLine.append(CHAR_SPACE);
                            if (log.isDebugEnabled())
                                log.debug("WST Parser: parity error on packet " + packet + " character " + i + " : " + bytes[i]);
                        } else {
                            currByte = (byte) (bytes[i] & 0x7f);
                            if (isCharacterDisplayable(currByte)) {
                                if (gPD.isInhibitMosaic())            // if there is inhibit chars they are spaces
                                    sbLine.append(CHAR_SPACE);
                                else if (currByte == 0x20 && !gPD.isBoxed()) // check possible empty character
                                    sbLine.append(CHAR_EMPTY);
                                else if (gPD.getCorrection(packet, i) != 0)
                                    sbLine.append(gPD.getCorrection(packet, i));
                                else {
                                    sbLine.append(gPD.getCurrentChar(currByte - 0x20));
                                }

                                lastCharacterProcessedTimestamp = timestamp;
                            } else { // control character
                                if (parity != 0) {
                                    if (currByte <= 0x07) { // colour codes 0 to 7
                                        if (ENABLE_COLOR_DECODING) {
                                            if (log.isDebugEnabled()) {
                                                log.debug("Setting color: Row=" + (packet - 1) + ", Column=" + sbLine.length() + ", TextColor=" + WstPenStyle.getPen(currByte).getFgColor());
                                            }
                                            textModel.setPen(packet - 1, sbLine.length(), WstPenStyle.getPen(currByte));
                                        }
                                        gPD.setInhibitMosaic(false);
                                    } else if (currByte == 0x0B)
                                        gPD.startBoxFound(); // start of box
                                    else if (currByte == 0x0A)
                                        gPD.endBoxFound();   // end of box
                                    else if ((currByte >= 0x10) && (currByte <= 0x18))
                                        gPD.setInhibitMosaic(true);
                                    else if (currByte == 0x1B) {  // toggle between default and second charset
                                        if (!gPD.isInhibitToggle()) {
                                            if (gPD.getCurrToggle() == TOGGLE_DEFAULT) {
                                                gPD.setCurrentCharset(getDefaultCharSet(G0_SET, gPD.getSecondCharset(), gPD.getSecondSubset()), packet);
                                                gPD.setCurrToggle(TOGGLE_SECOND);
                                            } else {
                                                gPD.setCurrentCharset(getOptionSet(gPD.getDefG0G2Charset(), gPD.getDefG0G2Subset()), packet);
                                                gPD.setCurrToggle(TOGGLE_DEFAULT);
                                            }
                                        }
                                    }
                                }

                                if (gPD.isBoxed())
                                    sbLine.append(CHAR_SPACE);
                                else
                                    sbLine.append(CHAR_EMPTY);
                            }
                        }
                    }

                    textModel.setRow(packet - 1, sbLine.toString());
                } else {
                    if (log.isDebugEnabled())
                        log.debug("WST Parser: invalid character set selected in packet " + packet);
                }
            } else {
                if (log.isDebugEnabled())
                    log.debug("WST Parser: is not subtitle");
            }
        } else if (packet == 26) {
            handlePacket26();
        } else if (packet == 28) {
            handlePacket28();
        } else if (packet == 29) {
            handlePacket29();
        } else {
            if (log.isDebugEnabled())
                log.debug("WST Parser: packet " + packet + " is not supported");
        }

    }

    private boolean isCharacterDisplayable(byte character) {
        return character >= 0x20 && gPD.isBoxed();
    }

    private void handlePacket26() {
        int i;
        int addr, mode, data;

        for (i = 0; i < 13; i++) {
            addr = rawParser.getPkt26Address(i);
            mode = rawParser.getPkt26Mode(i);
            data = rawParser.getPkt26Data(i);

            if (addr >= 0x28) // col addr
            {
                if (mode == 0x04) // set active position
                {
                    if (addr <= 0x3f) // 40 - 63
                    {
                        gPD.setLastRow(addr - 0x28);
                        if (gPD.getLastRow() <= 0)
                            gPD.setLastRow(24);
                    }

                    if (data < 0x28)
                        gPD.setLastCol(data);
                } else if ((mode == 0x07) && (addr == 0x3f)) // full row color
                {
                    gPD.setLastRow(1);
                    gPD.setLastCol(0);
                }
            } else // col addr is below 0x28
            {
                if ((mode != 0x04) && (mode != 0x05))
                    gPD.setLastCol(addr);

                if (mode == 0x08) // G0 modified additions (subset)
                {
                    gPD.setUseModified(true);
                    gPD.setModCharset((data >> 3) & 0x0f);
                    gPD.setModSubset(data & 0x07);
                } else if (mode == 0x09) // character from G0 subset for col cursor
                {
                    if (gPD.getLevel() != 1)
                        gPD.setCurrGroup(TOGGLE_DEFAULT);
                    char[] set;
                    if (gPD.isUseModified())
                        set = getModifiedCharSet(G0_SET, gPD.getModCharset(), gPD.getModSubset());
                    else
                        set = getDefaultCharSet(G0_SET, gPD.getDefG0G2Charset(), gPD.getDefG0G2Subset());
                    if (set != null && isInCharSet(set, data)) {
                        gPD.setCorrection(gPD.getLastRow(), gPD.getLastCol(), set[data - 0x20]);
                    }
                } else if (mode == 0x0f) // character from G2 subset for col cursor
                {
                    if (gPD.getLevel() != 1)
                        gPD.setCurrGroup(TOGGLE_SECOND);
                    char[] set;
                    if (gPD.isUseModified())
                        set = getModifiedCharSet(G2_SET, gPD.getModCharset(), gPD.getModSubset());
                    else
                        set = getDefaultCharSet(G2_SET, gPD.getDefG0G2Charset(), gPD.getDefG0G2Subset());
                    if (set != null && isInCharSet(set, data)) {
                        gPD.setCorrection(gPD.getLastRow(), gPD.getLastCol(), set[data - 0x20]);
                    }
                } else if (mode == 0x10) // G0 and G2 character from validated row
                {
                    char correction = packet26mode16GetChar(data);
                    if (correction != CHAR_EMPTY)
                        gPD.setCorrection(gPD.getLastRow(), gPD.getLastCol(), correction);
                } else if ((mode > 0x10) && (mode <= 0x1f)) // combining diacritical marks (mode == diacritical, data == char to modify)
                {
                    char correction = DiacriticalMarks.getCharacter(mode & 0x0f, data & 0x7f);
                    if (correction != CHAR_EMPTY)
                        gPD.setCorrection(gPD.getLastRow(), gPD.getLastCol(), correction);
                }
            }
            if ((mode == 0x1f) && (addr == 0x3f))
                break;
        }
    }

    private void handlePacket28() {
        int desig, index;

        desig = rawParser.getDesignation();

        if ((desig == 0) || (desig == 4)) // page function, extension
        {
            if (log.isDebugEnabled())
                log.debug("Packet28 Function: " + rawParser.getPkt280Function() + " Page Coding: " + rawParser.getPkt280PageCoding() + " DefaultG0G2: " + rawParser.getPkt280DefaultG0G2() + " SecondG0: " + rawParser.getPkt280SecondG0());
            if (rawParser.getPkt280Function() == 0) // default
                gPD.setLevel(1);
            else
                gPD.setLevel(2);

            index = rawParser.getPkt280DefaultG0G2();
            if (index != -1) {
                gPD.setDefG0G2Subset(index & 0x07);
                gPD.setDefG0G2Charset((index >> 3) & 0x0f);
            }

            index = rawParser.getPkt280SecondG0();
            if (index != -1) {
                gPD.setSecondSubset(index & 0x07);
                gPD.setSecondCharset((index >> 3) & 0x0f);
            }
        } else if (desig == 1) // colour picture replacement
        {
            if (gPD.getLevel() == 1) {
                if (log.isDebugEnabled())
                    log.debug("Packet28 designation == 1 CharactersetG0: " + rawParser.getPkt281CharsetG0());
                index = rawParser.getPkt281CharsetG0();
                if (index != -1) {
                    gPD.setDefG0G2Subset(index & 0x07);
                    gPD.setDefG0G2Charset((index >> 3) & 0x0f);
                }
            }

        }
    }

    private void handlePacket29() {
        int desig, index;

        desig = rawParser.getDesignation();

        if ((desig == 0) || (desig == 4)) // page function, extension
        {
            if (rawParser.getPkt290Function() == 0) // default
                gPD.setLevel(1);
            else
                gPD.setLevel(2);

            index = rawParser.getPkt290DefaultG0G2();
            if (index != -1) {
                gPD.setDefG0G2Subset(index & 0x07);
                gPD.setDefG0G2Charset((index >> 3) & 0x0f);
            }

            index = rawParser.getPkt290SecondG0();
            if (index != -1) {
                gPD.setSecondSubset(index & 0x07);
                gPD.setSecondCharset((index >> 3) & 0x0f);
            }
        } else if (desig == 1) // colour picture replacement
        {
            if (gPD.getLevel() == 1) {
                index = rawParser.getPkt291CharsetG0();
                if (index != -1) {
                    gPD.setDefG0G2Subset(index & 0x07);
                    gPD.setDefG0G2Charset((index >> 3) & 0x0f);
                }
            }
        }
    }

    private char[] getDefaultCharSet(int group, int charset, int subset) {
        if (group == G0_SET)
            return getDefaultCharSetG0(charset, subset);
        else
            return getDefaultCharSetG2(charset, subset);
    }

    private char[] getDefaultCharSetG0(int charset, int subset) {
        char[] result = LatinG_0.get();
        if ((charset >= 0) && (charset <= 3)) { // latin (ISO Latin)
            result = LatinG_0.get();
        } else if (charset == TTX_LOC_CYR) { // cyrillic (ISO Cyr)
            switch (subset) {
                case 0:
                    result = CyrillicG_0_1.get();
                    break;
                case 1:
                    result = LatinG_0.get();
                    break;
                case 2:
                    result = LatinG_0.get();
                    break;
                case 3:
                    result = LatinG_0.get();
                    break;
                case 4:
                    result = CyrillicG_0_2.get();
                    break;
                case 5:
                    result = CyrillicG_0_3.get();
                    break;
                case 6:
                    result = LatinG_0.get();
                    break;
                case 7:
                    result = LatinG_0.get();
                    break;
            } // default use lower case G0 subset = English
        } else if (charset == TTX_LOC_GRE) { // greek (ISO Gre)
            if (subset == 7)
                result = GreekG_0.get();
            else
                result = LatinG_0.get(); // default use lower case G0 subset = English
        } else if (charset == TTX_LOC_ARAB) { // arabic (Latinized arabic, ISO Arab, or arabic standard)
            if (subset == 7)
                result = ArabicG_0.get();  // use arabic standard
            else
                result = LatinG_0.get(); // default use lower case G0 subset = English
        } else if (charset == TTX_LOC_HEBR) { // hebrew (ISO Hebr)
            if (subset == 7) // use arabic standard - no such thing as Latinized hebrew
                result = ArabicG_0.get();
            else if (subset == 5) // hebrew
                result = HebrewG_0.get();
            else
                result = LatinG_0.get(); // default use lower case G0 subset = English
        }
        return result;
    }

    private char[] getDefaultCharSetG2(int charset, int subset) {
        char[] result = LatinG_2.get();
        if ((charset >= 0) && (charset <= 3)) { // latin (ISO Latin)
            result = LatinG_2.get();
        } else if (charset == TTX_LOC_CYR) { // cyrillic (ISO Cyr)
            switch (subset) {
                case 0:
                case 4:
                case 5:
                    result = CyrillicG_2.get();
                    break;
                case 1:
                    result = LatinG_2.get();
                    break;
                case 2:
                    result = LatinG_2.get();
                    break;
                case 3:
                    result = LatinG_2.get();
                    break;
                case 6:
                    result = LatinG_2.get();
                    break;
                case 7:
                    result = LatinG_2.get();
                    break;
            } // default use lower case G0 subset = English
        } else if (charset == TTX_LOC_GRE) { // greek (ISO Gre)
            if (subset == 7)
                result = GreekG_2.get();
            else
                result = LatinG_2.get(); // default use lower case G0 subset = English
        } else if (charset == TTX_LOC_ARAB) { // arabic (Latinized arabic, ISO Arab, or arabic standard)
            if ((subset == 0) || (subset == 4) || (subset == 7))
                result = ArabicG_2.get();  // use arabic standard
            else
                result = LatinG_2.get(); // default use lower case G0 subset = English
        } else if (charset == TTX_LOC_HEBR) { // hebrew (ISO Hebr)
            if ((subset == 7) || (subset == 5)) // use arabic standard - no such thing as Latinized hebrew
                result = ArabicG_2.get();
            else
                result = LatinG_2.get(); // default use lower case G0 subset = English
        }
        return result;
    }

    private char[] getModifiedCharSet(int group, int charset, int subset) {
        // modified charset assumed to be G0 on group
        return getDefaultCharSet(group, charset, subset);
    }

    private char[] getOptionSet(int charset, int subset) {
        char[] result = LatinG_0.get();
        switch (charset) {
            case 0:
                switch (subset) {
                    case 0:
                        result = LatinEnglishG_0.get();
                        break;
                    case 1:
                        result = LatinGermanG_0.get();
                        break;
                    case 2:
                        result = LatinSwedishG_0.get();
                        break;
                    case 3:
                        result = LatinItalianG_0.get();
                        break;
                    case 4:
                        result = LatinFrenchG_0.get();
                        break;
                    case 5:
                        result = LatinSpanishG_0.get();
                        break;
                    case 6:
                        result = LatinSlovG_0.get();
                        break;
                    case 7:
                        result = LatinG_0.get();
                        break;
                } // default use english
                break;
            case 1:
                switch (subset) {
                    case 0:
                        result = LatinPolishG_0.get();
                        break;
                    case 1:
                        result = LatinGermanG_0.get();
                        break;
                    case 2:
                        result = LatinSwedishG_0.get();
                        break;
                    case 3:
                        result = LatinItalianG_0.get();
                        break;
                    case 4:
                        result = LatinFrenchG_0.get();
                        break;
                    case 5:
                        result = LatinG_0.get();
                        break;
                    case 6:
                        result = LatinSlovG_0.get();
                        break;
                    case 7:
                        result = LatinG_0.get();
                        break;
                } // default use english
                break;
            case 2:
                switch (subset) {
                    case 0:
                        result = LatinEnglishG_0.get();
                        break;
                    case 1:
                        result = LatinGermanG_0.get();
                        break;
                    case 2:
                        result = LatinSwedishG_0.get();
                        break;
                    case 3:
                        result = LatinItalianG_0.get();
                        break;
                    case 4:
                        result = LatinFrenchG_0.get();
                        break;
                    case 5:
                        result = LatinSpanishG_0.get();
                        break;
                    case 6:
                        result = LatinTurkishG_0.get();
                        break;
                    case 7:
                        result = GreekG_0.get();
                        break;
                } // default use english
                break;
            case 3:
                if (subset == 5)
                    result = LatinSerbianG_0.get();
                else if (subset == 7)
                    result = LatinRumanianG_0.get();
                else
                    result = LatinG_0.get();
                break;
            case 4:
                switch (subset) {
                    case 0:
                        result = CyrillicG_0_1.get();
                        break;
                    case 1:
                        result = LatinGermanG_0.get();
                        break;
                    case 2:
                        result = LatinEstonianG_0.get();
                        break;
                    case 3:
                        result = LatinLettishG_0.get();
                        break;
                    case 4:
                        result = CyrillicG_0_2.get();
                        break;
                    case 5:
                        result = CyrillicG_0_3.get();
                        break;
                    case 6:
                        result = LatinSlovG_0.get();
                        break;
                    case 7:
                        result = LatinG_0.get();
                        break;
                } // default use english
                break;
            case 6:
                if (subset == 6)
                    result = LatinTurkishG_0.get();
                else if (subset == 7)
                    result = GreekG_0.get();
                else
                    result = LatinG_0.get();
                break;
            case 8: //arabic
                if (subset == 0) {//english subset
                    result = LatinEnglishG_0.get();
                } else if (subset == 4) {//french subset
                    result = LatinFrenchG_0.get();
                } else if (subset == 7) {//arabic subset
                    result = ArabicG_0.get();
                } else
                    result = LatinG_0.get();
                break;
            case 10: //hebrew
                if (subset == 7) {//arabic subset
                    result = ArabicG_0.get();
                } else if (subset == 5) {//hebrew subset
                    result = HebrewG_0.get();
                } else {
                    result = LatinG_0.get(); // default use lower case G0 subset = English
                }
                break;
        } // default use lower case (English)
        return result;
    }

    private char[] getSecondLanguageCharSet(int charset, int subset) {
        // second charset assumed to be G0, using ISO charset standard
        return getDefaultCharSet(G0_SET, charset, subset);
    }

    private char packet26mode16GetChar(int data) {
        char[] set = packet26mode16GetCharSet(data);
        char result;

        if (set != null && isInCharSet(set, data))
            result = set[data - 0x20];
        else
            result = CHAR_EMPTY;

        return result;
    }

    private static boolean isInCharSet(char[] set, int data) {
        int ind = data - 0x20;
        return ind >= 0 && ind < set.length;
    }

    private char[] packet26mode16GetCharSet(int data) {
        char[] result = null;
        int currentGroup = gPD.getCurrGroup();
        int value = data & 0x3f;

        if (value <= 0x1f)
        {
            if (currentGroup == G2_SET)
                result = LatinG_2.get();
            else
                result = LatinG_0.get();
        } else {
            switch (value) {
                case 0x20:
                    if (currentGroup == G2_SET)
                        result = CyrillicG_2.get();
                    else
                        result = CyrillicG_0_1.get();
                    break;

                case 0x21:
                case 0x22:
                case 0x23:
                    if (currentGroup == G2_SET)
                        result = LatinG_2.get();
                    else
                        result = LatinG_0.get();
                    break;

                case 0x24:
                    if (currentGroup == G2_SET)
                        result = CyrillicG_2.get();
                    else
                        result = CyrillicG_0_2.get();
                    break;

                case 0x25:
                    if (currentGroup == G2_SET)
                        result = CyrillicG_2.get();
                    else
                        result = CyrillicG_0_3.get();
                    break;

                case 0x26:
                    if (currentGroup == G2_SET)
                        result = LatinG_2.get();
                    else
                        result = LatinG_0.get();
                    break;

                case 0x36:
                    if (currentGroup == G2_SET)
                        result = LatinG_2.get();
                    else
                        result = LatinG_0.get();
                    break;

                case 0x37:
                    if (currentGroup == G2_SET)
                        result = GreekG_2.get();
                    else
                        result = GreekG_0.get();
                    break;

                case 0x40:
                case 0x44:
                    if (currentGroup == G2_SET)
                        result = ArabicG_2.get();
                    else
                        result = LatinG_0.get();
                    break;

                case 0x47:
                    if (currentGroup == G2_SET)
                        result = ArabicG_2.get();
                    else
                        result = ArabicG_0.get();
                    break;

                case 0x55:
                    if (currentGroup == G2_SET)
                        result = ArabicG_2.get();
                    else
                        result = HebrewG_0.get();
                    break;

                case 0x57:
                    if (currentGroup == G2_SET)
                        result = ArabicG_2.get();
                    else
                        result = ArabicG_0.get();
                    break;

                default:
                    result = LatinG_0.get();
                    break;
            }
        }

        return result;
    }

    private byte checkParity(byte c) {
        byte p = c;
        byte par = (byte) (p & 1);

        for (int i = 0; i < 7; i++) {
            p = (byte) (p >> 1);
            par ^= (p & 1);
        }

        return par;
    }

    public boolean isSubtitling() {
        return gPD.isSubtitle();
    }

    private long lastCharacterProcessedTimestamp = 0;
    public long getLastCharacterProcessedTimestamp() {
        return lastCharacterProcessedTimestamp;
    }

    @Override
    public void onModelChanged() {
        textModelChanged = true;
    }

    @Override
    public void onRowAppended(int row, int index, int length) {
        textModelChanged = true;
    }

    @Override
    public void onRowChanged(int row) {
        textModelChanged = true;
    }

    @Override
    public void onPenRowChanged(int row) {
        textModelChanged = true;
    }

    @Override
    public void onPenRowAppended(int row, int index, int length) {
        textModelChanged = true;
    }
}
