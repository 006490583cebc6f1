package com.briberia.adapter.parser.wst;

import com.briberia.adapter.parser.wst.tables.ArabicG_0;
import com.briberia.adapter.parser.wst.tables.CyrillicG_0_1;
import com.briberia.adapter.parser.wst.tables.CyrillicG_0_2;
import com.briberia.adapter.parser.wst.tables.CyrillicG_0_3;
import com.briberia.adapter.parser.wst.tables.DiacriticalMarks;
import com.briberia.adapter.parser.wst.tables.GreekG_0;
import com.briberia.adapter.parser.wst.tables.HebrewG_0;
import com.briberia.adapter.parser.wst.tables.LatinEnglishG_0;
import com.briberia.adapter.parser.wst.tables.LatinEstonianG_0;
import com.briberia.adapter.parser.wst.tables.LatinFrenchG_0;
import com.briberia.adapter.parser.wst.tables.LatinG_0;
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

/**
 * The TTX parser.
 *
 */
public class WstParser implements WstParserInterface, TextModelChangeListener {
	private static final Logger log = Logger.getLogger(WstParser.class);
	private static final boolean ENABLE_COLOR_DECODING = Boolean.parseBoolean(System.getProperty(
	        WstParser.class.getCanonicalName() + ".ENABLE_COLOR_DECODING", "true"));
	
	private static final char CHAR_EMPTY  = '\u0000';
	private static final char CHAR_SPACE  = '\u0020';
	
	private static final int G0_SET  = 0;
	private static final int G2_SET  = 1;
	private static final int TOGGLE_DEFAULT = 0;
	private static final int TOGGLE_SECOND  = 1;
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
    
    private ParserData gPD = new ParserData();
    private WstRawParser rawParser = new WstRawParser();
	private TextModel textModel;
	private TextParserCallback callback = null;
	private boolean textModelChanged = false;
	
	/**
     * Initializes the parser.
     *
     * @param call the call
     */
	public void init(TextParserCallback call)
    {	        
        this.callback = call;
        gPD.inhibitMosaic = false;
        gPD.defG0G2Subset = G0_SET;
        gPD.defG0G2Charset = TTX_LOC_DFLT;
        gPD.currCharset = getDefaultCharSet(G0_SET, gPD.defG0G2Charset, gPD.defG0G2Subset);
        
        this.textModel = new TextModel(TextModel.TextMode.TELETEXT);
        this.textModel.setChangeListener(this);

    }
    
    /**
     * Parses the buffer.
     *
     * @param buf the buf
     * @param index the index
     * @param length the length
     */
    public void parse(byte[] buf, int index, int length) throws TextParserException
    {
    	if (buf == null) throw new TextParserException();
    	
    	parseIt(buf, index, length);
    	
    	if (textModelChanged && callback != null) {
    		callback.handle(textModel);
    		textModelChanged = false;
    	}
    }
    
    /**
     * Parses the buffer.
     *
     * @param buf the buf
     * @param index the index
     * @param length the length
     */
    private void parseIt(byte[] buf, int index, int length)
    {
    	StringBuffer line = new StringBuffer();
        
        gPD.inhibitMosaic = false;
        gPD.resetBoxes();
        
        rawParser.init(buf, index, length);
        int packet = rawParser.getPacketID();
        
        byte bytes[] = rawParser.getData();
        
        if (log.isDebugEnabled()) {
            log.debug("Packet: " + packet + " Subtitling: "+rawParser.getSubtitleFlag() + " Erase: "+rawParser.getEraseFlag());
            log.debug("Bytes " + ArrayUtils.toString(bytes));
        }
        
        gPD.inhibitToggle = false;
        gPD.currToggle = TOGGLE_DEFAULT;
        if (packet == 0)
        {
            gPD.clearCorrections();
            gPD.currGroup = G0_SET;
            int subset = rawParser.getPkt0Subset();
            gPD.defG0G2Subset = subset;
            gPD.currCharset = getOptionSet(gPD.defG0G2Charset, gPD.defG0G2Subset);
                        
            if (gPD.currCharset != null)
            {
                        int i = 0;
                        for (i = 0; i < 32; i++)
                        {
                            byte currByte = (byte) (bytes[i] & 0x7f);
                            if (currByte >= 0x20)
                            {
                                int ind = currByte - 0x20;
                                line.append(gPD.currCharset[ind]);
                            }
                            else
                            {
                            	
                                line.append(CHAR_EMPTY);
                            }
                        }
                
                if (rawParser.getEraseFlag()) {
                	textModel.clear();
                }
                
                gPD.subtitle = rawParser.getSubtitleFlag();
                if (!gPD.subtitle && log.isDebugEnabled())
                {
                    log.debug("WST Parser: is not subtitle");
                    
                }
            }
            else
            {
                if (log.isDebugEnabled())
                	log.debug("WST Parser: invalid character set selected in packet " + packet);
                
            }
        }
        else if (packet >= 1 && packet < 25)
        {
            
            if (gPD.subtitle)
            {
            	if (ENABLE_COLOR_DECODING) {
            		textModel.setPen((packet-1), WstPenStyle.WHITE);
            	}
            		
                gPD.currCharset = getOptionSet(gPD.defG0G2Charset,  gPD.defG0G2Subset);
                
                if (gPD.currCharset != null)
                {
                	byte parity; 
                	byte currByte;
                	
                    for (int i = 0; i < 40; i++)
                    {
                        
                        parity = checkParity(bytes[i]);
                        
                        if (parity == CHAR_EMPTY)
                        {
                            //parity error
                            line.append(CHAR_SPACE);
                            
                            if (log.isDebugEnabled()) {
                            	log.debug("WST Parser: parity error on packet " + packet + " character " + i + " : " + bytes[i]);
                            }
                        }
                        else
                        {
                            currByte = (byte) (bytes[i] & 0x7f);
                                                
                            if (currByte >= 0x20)
                            {
			                        if (gPD.inhibitMosaic)
			                            {
			                                line.append(CHAR_SPACE);
			                            }
			                            else
			                            {
			                            	if (currByte == (byte)0x20 && !gPD.isBoxed()) { //space outside a box
			                            		line.append(CHAR_EMPTY);
			                            	} else {
			                            		if (gPD.correct[packet][i] != CHAR_EMPTY)
								                    line.append(gPD.correct[packet][i]);
					                            else
					                                line.append(gPD.currCharset[currByte - 0x20]);
			                            	}
			                                
			                            }
                            }
                            else
                            {
                                if (parity != CHAR_EMPTY)
                                {
                                	
                                	if (currByte <= 0x07) //SetActiveColor
                                    {
                                		if (ENABLE_COLOR_DECODING) {
                                			if (log.isDebugEnabled())
	                                			log.debug("Setting color: Row="+(packet-1)+", Column="+line.length()+", TextColor="+WstPenStyle.getPen(currByte).getFgColor());
	                                		textModel.setPen((packet-1), line.length(), WstPenStyle.getPen(currByte));
                                		}
	                                    gPD.inhibitMosaic = false;
                                    }
                                    else if (currByte == (byte)0x0b) //Start Box
                                    {
                                        gPD.startBoxFound();
                                    }
                                    else if (currByte == (byte)0x0a) //End Box
                                    {
                                    	gPD.endBoxFound();
                                    }
                                    else if (currByte >= (byte)0x10 && currByte <= (byte)0x18) //SetMosaicColor
                                    {
                                        gPD.inhibitMosaic = true;
                                    }
                                    else if (currByte == (byte)0x1b && !gPD.inhibitToggle) //charset toggle
                                    {
                                        if (gPD.currToggle == TOGGLE_DEFAULT)
                                        {
                                            gPD.currCharset = getDefaultCharSet(G0_SET, gPD.secondCharset, gPD.secondSubset);
                                            gPD.currToggle = TOGGLE_SECOND;
                                        }
                                        else
                                        {
                                            gPD.currCharset = getOptionSet(gPD.defG0G2Charset, gPD.defG0G2Subset);
                                            gPD.currToggle = TOGGLE_DEFAULT;
                                        }
                                    }
                                }
                                
                                if (gPD.isBoxed()) {
                                	line.append(CHAR_SPACE);
                                } else {
                                	line.append(CHAR_EMPTY);
                                }
                            }
                        }
                    }
                    
                    textModel.setRow(packet-1, line.toString());
                }
                else
                {
                    if (log.isDebugEnabled())
                    	log.debug("WST Parser: invalid character set selected in packet " + packet);
                    
                }
            }
            else
            {
                if (log.isDebugEnabled())
                	log.debug("WST Parser: is not subtitle");
                        
            }
        }
        else if (packet == 26) handlePacket26();
        else if (packet == 28) handlePacket28();
        else if (packet == 29) handlePacket29();
        else
        {
            if (log.isDebugEnabled())
                log.debug("WST Parser: packet " + packet + " is not supported");
            
        }
    }
    
    private static class ParserData
    {
        boolean subtitle;
        boolean inhibitMosaic;
        boolean inhibitToggle;
        boolean useModified;
        
        private boolean firstStartBox = false;
        private boolean secondStartBox = false;
        private boolean firstEndBox = false;
        
        int level;
        int currGroup;
        int currToggle;
        int defG0G2Charset;
        int defG0G2Subset;
        int secondSubset;
        int secondCharset;
        int modCharset;
        int modSubset;
        char currCharset[];
        int lastRow;
        int lastCol;
        char correct[][] = new char[TTX_MAX_ROW][TTX_MAX_COL];
        
        public ParserData() {
        	clearCorrections();
		}

		public void clearCorrections()
        {
            for (int row = 1; row < TTX_MAX_ROW; row++)
            {
                for (int col = 0; col < TTX_MAX_COL; col++)
                {
                    correct[row][col] = CHAR_EMPTY;
                }
            }
            
            lastRow = 1;
            lastCol = 0;
        }
        
        public void startBoxFound() {
        	if (!firstStartBox) {
        		firstStartBox = true;
        	} else {
				secondStartBox = true;
			}
        }
        
        public void endBoxFound() {
        	
        	if (!firstEndBox) {
        		firstEndBox = true;	
        	} else {
				resetBoxes();
			}
        }

        public boolean isBoxed() {
        	return firstStartBox && secondStartBox;
        }

        public void resetBoxes() {
        	firstStartBox = false;
        	secondStartBox = false;
        	firstEndBox = false;
        }
    };
    
    private char[] getDefaultCharSet(int group, int charset, int subset)
    {
        char[] result = null;
        
        if (charset >= TTX_LOC_DFLT && charset <= TTX_LOC_ROUM)
            result = LatinG_0.get();
        else if (charset == TTX_LOC_CYR)
        {
            switch (subset)
            {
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
            }
        }
        else if (charset == TTX_LOC_GRE)
        {
            if (subset == 7){
                result = GreekG_0.get();
            }
            else if (subset == 6){
                result = LatinG_0.get();
            }
            else{
                result = LatinG_0.get();
            }
        }
        else if (charset == TTX_LOC_ARAB)
        {
            if (subset == 7){
                result = ArabicG_0.get();
            }
            else if (subset == 0 || subset == 4)
            {
                if (group == G0_SET){
                    result = LatinG_0.get();
                }
                else{
                    result = ArabicG_0.get();
                }
            }
            else{
                result = LatinG_0.get();
            }
        }
        else if (charset == TTX_LOC_HEBR)
        {
            if (subset == 7){
                result = ArabicG_0.get();
            }
            else if (subset == 5){
                if (group == G0_SET){
                    result = HebrewG_0.get();
                }
                else{
                    result = ArabicG_0.get();
                }
            }
            else{
                result = LatinG_0.get();
            }
        }
        return result;
    }
    
    
    /**
     * Decode modified charset.
     *
     * @param group the group
     * @param charset the charset
     * @param subset the subset
     * @return the char[]
     */
    private char[] getModifiedCharSet(int group, int charset, int subset)
    {
        // TODO : the code of this function is actually the same as getDefaultCharSet
    	return getDefaultCharSet(group, charset, subset);
    }
    
    
    /**
     * Decode option set.
     *
     * @param charset the charset
     * @param subset the subset
     * @return the char[]
     */
    private char[] getOptionSet(int charset, int subset)
    {
        char result[] = null;
        
        switch (charset)
        {
            case TTX_LOC_DFLT:
                switch (subset)
                {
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
                }
                break;
            case TTX_LOC_POL:
                switch (subset)
                {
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
                }
                break;
            case TTX_LOC_TURK:
                switch (subset)
                {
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
                }
                break;
            case TTX_LOC_ROUM:
                if (subset == 5)
                {
                    result = LatinSerbianG_0.get();
                }
                else if (subset == 7)
                {
                    result = LatinRumanianG_0.get();
                }
                else
                {
                    result = LatinG_0.get();
                }
                break;
            case TTX_LOC_CYR:
                switch (subset)
                {
                    case 0:
                        result = LatinSerbianG_0.get();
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
                }
                break;
            case TTX_LOC_GRE:
                if (subset == 6){
                    result = LatinTurkishG_0.get();
                }
                else if (subset == 7){
                    result = GreekG_0.get();
                }
                else{
                    result = LatinG_0.get();
                }
                break;
            case TTX_LOC_ARAB:
                if (subset == 0){
                    result = LatinEnglishG_0.get();
                }
                else if (subset == 4){
                    result = LatinFrenchG_0.get();
                }
                else if (subset == 7){
                    result = ArabicG_0.get();
                }
                else{
                    result = LatinG_0.get();
                }
                break;
            case TTX_LOC_HEBR:
                if (subset == 7){
                    result = ArabicG_0.get();
                }
                else if (subset == 5){
                    result = HebrewG_0.get();
                }
                else{
                    result = LatinG_0.get();
                }
                break;
        }
        
        return result;
    }
    
    
    /**
     * Decode second language charset.
     *
     * @param charset the charset
     * @param subset the subset
     * @return the char[]
     */
    @SuppressWarnings("unused")
	private char[] getSecondLanguageCharSet(int charset, int subset)
    {
        // TODO : this function seems to have the same content as getDefaultCharSet
        // and apparently is never called
        return getDefaultCharSet(G0_SET, charset, subset);
    }
    
    /**
     * Check parity.
     *
     * @param c the c
     * @return the byte
     */
    private byte checkParity(byte c)
    {
    	byte p = c;
        byte par = (byte) (p & 1);
        for (int i = 0;i < 7;i++)
        {
            p >>= 1;
            par ^= (byte) (p & 1);
        }
        
        return par;
    }
    
	public void onModelChanged() {
		textModelChanged  = true;
	}

	public void onRowAppended(int row, int startPosition, int length) {
		textModelChanged  = true;
	}

	public void onRowChanged(int row) {
		textModelChanged  = true;
	}

	public void onPenRowChanged(int row) {
		textModelChanged = true;
	}

	public void onPenRowAppended(int row, int startPosition, int length) {
		textModelChanged = true;
	}

    /**
     * Method used to handle the packet 26 in the EBU Data Field.
     * Packet 26 allows to transmit specific characters/diacritical modifiers 
     * as corrections to the displayed rows.
     * It also allows modified character set designation. 
     */
    private void  handlePacket26() {
    	int addr, data, mode;
        
        for (int i = 0; i < 13; i++)
        {
            addr = rawParser.getPkt26Address(i);
            mode = rawParser.getPkt26Mode(i);
            data = rawParser.getPkt26Data(i);
            
            if (addr >= 40)
            {
                if (mode == 4)
                {
                    if (addr <= 63){
                        gPD.lastRow = addr - 40;
                        
                        if (gPD.lastRow <= 0){
                            gPD.lastRow = 24;
                        }
                    }
                    
                    if (data < 40){
                        gPD.lastCol = data;
                    }
                }
                else if (mode == 7) //Address terminator
                {
                    if (addr == 63)
                    {
                        gPD.lastRow = 1;
                        gPD.lastCol = 0;
                    }
                }
            }
            else
            {
                if (mode != 4 && mode != 5)
                    gPD.lastCol = addr;
                

                if (mode == 8) //set modified in packet 26
                {
                    gPD.useModified = true;
                    gPD.modCharset = (data >> 3) & 0xf; 
                    gPD.modSubset = data & 0x7;
                
                }
                else if (mode == 9) //Modified G0
                {
                	char[] set;
                    if (gPD.level != 1){
                        gPD.currGroup = G0_SET;
                    }
                    
                    if (gPD.useModified)
                    {
                        set = getModifiedCharSet(G0_SET, gPD.modCharset, gPD.modSubset);
                    }
                    else
                    {
                        set = getDefaultCharSet(G0_SET, gPD.defG0G2Charset, gPD.defG0G2Subset);
                    }
                    
                    if (set != null && data >= 0x20 && data - 0x20 < set.length)
                        gPD.correct[gPD.lastRow][gPD.lastCol] = set[data - 0x20];
                }
                else if (mode == 15) //Modified G2
                {
                	char[] set;
                    if (gPD.level != 1){
                        gPD.currGroup = G2_SET;
                    }
                    
                    if (gPD.useModified)
                    {
                        set = getModifiedCharSet(G2_SET, gPD.modCharset, gPD.modSubset);
                    }
                    else
                    {
                        set = getDefaultCharSet(G2_SET, gPD.defG0G2Charset, gPD.defG0G2Subset);
                    }
                      
                    if (set != null && data >= 0x20 && data - 0x20 < set.length)
                        gPD.correct[gPD.lastRow][gPD.lastCol] = set[data - 0x20];
                }
                else if (mode >= 16 && mode <= 31)
                {
                    char correction = DiacriticalMarks.getCharacter(mode & 0xf, data & 0x7f);
                    
                    if (correction != CHAR_EMPTY)
                    {
                        gPD.correct[gPD.lastRow][gPD.lastCol] = correction;
                    }
                }
            }
            if (mode == 31 && addr == 63){ //after found termination
                break;
            }
        }
    }
    
    /**
     * Method used to handle the packet 28 in the EBU Data Field.
     * Packet 28 defines the presentation level and the default G0/G2 and
     * second G0 set designation.
     */
    private void  handlePacket28() {
    	int desig, index;
    	
        desig = rawParser.getDesignation();
        
        if (desig == 0 || desig == 4) {
            if (rawParser.getPkt280Function() == 0) {
                gPD.level = 1;
            } else { 
            	gPD.level =2;
            }
            
            //Default G0 and G2
            index = rawParser.getPkt280DefaultG0G2();
            if (index != -1)
            {
                gPD.defG0G2Subset = index & 0x7;
                gPD.defG0G2Charset = (index >> 3) & 0xf;
            }
            
            //Second G0
            index = rawParser.getPkt280SecondG0();
            if (index != -1)
            {
                gPD.secondSubset = index & 0x7;
                gPD.secondCharset = (index >> 3) & 0xf; 
            }
        } else if (desig == 1 && gPD.level == 1) {
            index = rawParser.getPkt281CharsetG0();        
            //CharSet G0
            if (index != -1) {
            	gPD.defG0G2Subset = index & 0x7; //subset
            	gPD.defG0G2Charset = (index >> 3) & 0xf; 
            }
        }
    }
    
    /**
     * Method used to handle the packet 29 in the EBU Data Field.
     * Packet 29 defines the presentation level and the default G0/G2 and
     * second G0 set designation.
     */
    private void  handlePacket29() {
    	int desig, index;
    	
        desig = rawParser.getDesignation();
        
        if (desig == 0 || desig == 4) {
            if (rawParser.getPkt290Function() == 0) {
            	gPD.level = 1;
            } else {
            	gPD.level = 2;
            }
            
            //Default G0 and G2
            index = rawParser.getPkt290DefaultG0G2();
            if (index != -1)
            {
            	gPD.defG0G2Subset = index & 0x7;
            	gPD.defG0G2Charset = (index >> 3) & 0xf;
            }
            
            //Second G0
            index = rawParser.getPkt290SecondG0();
            if (index != -1)
            {
                gPD.secondSubset = index & 0x7;
                gPD.secondCharset = (index >> 3) & 0xf; 
            }
        } else if (desig == 1 && gPD.level == 1) {
        	index = rawParser.getPkt291CharsetG0();        
            //CharSet G0
            if (index != -1) {
            	gPD.defG0G2Subset = index & 0x7; //subset
            	gPD.defG0G2Charset = (index >> 3) & 0xf; 
            }
        }
    }
}
