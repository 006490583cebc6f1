/*
 * Decodes buffered caption service data one byte at a time and turns each recognised command or
 * character into a call on an InterpretationLayerProcessorInterface. processServiceBlock appends a
 * block to a fixed 256-byte array, and both it and processDelayTimeout then drain that array
 * through processNextCode and compact it with cleanupServiceInputBuffer. Four positions describe
 * the array: read index, end of the last complete command, end of the last dispatched command, and
 * filled size. After a DLY command, complete commands are parsed but held rather than dispatched.
 * They are replayed when the deadline passes, when 128 bytes are buffered, or when a DLC or reset
 * arrives. A command cut off by the end of a block is kept and parsed again once more bytes
 * arrive, and without new blocks, held commands run only when processDelayTimeout is called.
 */
package com.briberia.adapter.parser.dtvcc.layer;

import com.briberia.adapter.parser.dtvcc.DTVCCParser;
import com.briberia.adapter.parser.dtvcc.data.ServiceBlock;
import com.briberia.adapter.parser.dtvcc.tools.Mask;
import com.briberia.adapter.parser.dtvcc.tools.TimestampHolder;

import java.awt.Color;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Helper class for the CodingLayer to maintain unprocessed data fractions.
 * Processes the data passed to the {@link #processServiceBlock} method by performing one of three actions:
 * <ul>
 * <li>dispatching the data to the {@link InterpretationLayerProcessorInterface} class</li>
 * <li>buffering the data and delaying its dispatching</li>
 * <li>buffering unprocessed incomplete commands in the input stream</li>
 * </ul>
 */
public final class CodingLayerProcessor implements CodingLayerProcessorInterface
{
	/**
	 * traceLog gets per-command debug output; errorLog is fetched under the parser's logger name,
	 * so incomplete-command and dropped-block warnings are logged under that name instead of this
	 * class's.
	 */
	private static final Logger traceLog = Logger.getLogger(CodingLayerProcessor.class);
	private static final Logger errorLog = Logger.getLogger(DTVCCParser.class);
	
	/**
	 * C0 command codes (0x00–0x1F) and C1 command codes (0x80–0x9F), matched by processC0Code and
	 * processC1Code; CODE_P16 has no case there, so 0x18 is handled as an undefined C0 code with
	 * two parameter bytes skipped.
	 */
	public static final int CODE_NUL = 0x00;
    public static final int CODE_ETX = 0x03;
    public static final int CODE_BS = 0x08;
    public static final int CODE_FF = 0x0c;
    public static final int CODE_CR = 0x0d;
    public static final int CODE_HCR = 0x0e;
    public static final int CODE_EXT1 = 0x10;
    public static final int CODE_P16 = 0x18;
    public static final int CODE_CW0 = 0x80;
    public static final int CODE_CW1 = 0x81;
    public static final int CODE_CW2 = 0x82;
    public static final int CODE_CW3 = 0x83;
    public static final int CODE_CW4 = 0x84;
    public static final int CODE_CW5 = 0x85;
    public static final int CODE_CW6 = 0x86;
    public static final int CODE_CW7 = 0x87;
    public static final int CODE_CLW = 0x88;
    public static final int CODE_DSW = 0x89;
    public static final int CODE_HDW = 0x8a;
    public static final int CODE_TGW = 0x8b;
    public static final int CODE_DLW = 0x8c;
    public static final int CODE_DLY = 0x8d;
    public static final int CODE_DLC = 0x8e;
    public static final int CODE_RST = 0x8f;
    public static final int CODE_SPA = 0x90;
    public static final int CODE_SPC = 0x91;
    public static final int CODE_SPL = 0x92;
    public static final int CODE_SWA = 0x97;
    public static final int CODE_DF0 = 0x98;
    public static final int CODE_DF1 = 0x99;
    public static final int CODE_DF2 = 0x9a;
    public static final int CODE_DF3 = 0x9b;
    public static final int CODE_DF4 = 0x9c;
    public static final int CODE_DF5 = 0x9d;
    public static final int CODE_DF6 = 0x9e;
    public static final int CODE_DF7 = 0x9f;
    
    /**
     * In the G0 range only 0x7F is remapped; processG0Code passes every other G0 byte through as
     * the char with the same value.
     */
    public static final int CODE_MUSIC_NOTE = 0x7f;

    /**
     * These are G2 codes, read only after an EXT1 byte, so they reuse G0 values without clashing;
     * 0x7F is the music note in G0 but the top-left corner here.
     */
    public static final int CODE_TSP = 0x20;
    public static final int CODE_NBTSP = 0x21;
    public static final int CODE_UPPERCASE_OE = 0x2c;
    public static final int CODE_LOWERCASE_OE = 0x3c;
    public static final int CODE_SM = 0x3d;
    public static final int CODE_UPPERCASE_CARON_S = 0x2a;
    public static final int CODE_LOWERCASE_CARON_S = 0x3a;
    public static final int CODE_UPPERCASE_TREMA_Y = 0x3f;
    public static final int CODE_TM = 0x39;
    public static final int CODE_BOX = 0x30;
    public static final int CODE_LEFT_SINGLE_QUOTE = 0x31;
    public static final int CODE_RIGHT_SINGLE_QUOTE = 0x32;
    public static final int CODE_LEFT_DOUBLE_QUOTE = 0x33;
    public static final int CODE_RIGHT_DOUBLE_QUOTE = 0x34;
    public static final int CODE_BULLET = 0x35;
    public static final int CODE_3DOTS = 0x25;
    public static final int CODE_1ON8 = 0x76;
    public static final int CODE_3ON8 = 0x77;
    public static final int CODE_5ON8 = 0x78;
    public static final int CODE_7ON8 = 0x79;
    public static final int CODE_VERTICAL_LINE = 0x7a;
    public static final int CODE_TOP_RIGHT_CORNER = 0x7b;
    public static final int CODE_BOTTOM_LEFT_CORNER = 0x7c;
    public static final int CODE_HORIZONTAL_LINE = 0x7d;
    public static final int CODE_TOP_LEFT_CORNER = 0x7f;

    /**
     * A G3 code, also read after EXT1; the only G3 value that processG3Code maps to something
     * other than the G3 placeholder.
     */
    public static final int CODE_CC = 0xa0;
    
    /** 
     * Unicode code of the space character (0x20)
     */
    public static final char UNICODE_SP = ' ';
    
    /** 
     * Unicode code of the non-breaking space character (0x21)
     */
    public static final char UNICODE_NBSP = '\u00A0';
    
    /** 
     * Music note (0x7F)
     */
    public static final char UNICODE_MUSIC_NOTE = '\u266A';
    
    /** 
     * LATIN capital ligature OE (0x2C)
     */
    public static final char UNICODE_UPPERCASE_OE = '\u0152';
    
    /** 
     * LATIN small ligature OE (0x3C)
     */
    public static final char UNICODE_LOWERCASE_OE = '\u0153';
    
    /** 
     * LATIN capital LETTER S with CARON (0x2A)
     */
    public static final char UNICODE_UPPERCASE_CARON_S = '\u0160';
    
    /** 
     * LATIN small leter S with CARON (0x3A)
     */
    public static final char UNICODE_LOWERCASE_CARON_S = '\u0161';
    
    /** 
     * LATIN capital leter Y with TREMA, or DIAERESIS (0x3F)
     */
    public static final char UNICODE_UPPERCASE_TREMA_Y = '\u0178';
    
    /** 
     * Service mark (0x3D)
     */
    public static final char UNICODE_SM = '\u2120';
    
    /** 
     * Trade mark sign (0x39)
     */
    public static final char UNICODE_TM = '\u2122';
    
    /**
     * Full block (0x30)
     */
    public static final char UNICODE_BOX = '\u2588';
    
    /**
     * LEFT SINGLE QUOTATION MARK (0X31)
     */
    public static final char UNICODE_LEFT_SINGLE_QUOTE = '\u2018';
    
    /**
     * RIGHT SINGLE QUOTATION MARK (0X32)
     */
    public static final char UNICODE_RIGHT_SINGLE_QUOTE = '\u2019';
    
    /**
     * LEFT DOUBLE QUOTATION MARK (0X33)
     */
    public static final char UNICODE_LEFT_DOUBLE_QUOTE = '\u201C';
    
    /**
     * RIGHT DOUBLE QUOTATION MARK (0X34)
     */
    public static final char UNICODE_RIGHT_DOUBLE_QUOTE = '\u201D';
    
    /**
     * Bullet (0X35)
     */
    public static final char UNICODE_BULLET = '\u2022';

    /**
     * Trailing dots (0X25)
     */
    public static final char UNICODE_3DOTS = '\u2026';

    /**
     * Vulgar fraction 1/8 (0X76)
     */
    public static final char UNICODE_1ON8 = '\u215B';

    /**
     * Vulgar fraction 3/8 (0X77)
     */
    public static final char UNICODE_3ON8 = '\u215C';

    /**
     * Vulgar fraction 5/8 (0X78)
     */
    public static final char UNICODE_5ON8 = '\u215D';

    /**
     * Vulgar fraction 7/8 (0X79)
     */
    public static final char UNICODE_7ON8 = '\u215E';

    /**
     * Light vertical line (0X7A)
     */
    public static final char UNICODE_VERTICAL_LINE = '\u2502';

    /**
     * Light corner top right (0X7B)
     */
    public static final char UNICODE_TOP_RIGHT_CORNER = '\u2510';

    /**
     * Light corner bottom left (0X7C)
     */
    public static final char UNICODE_BOTTOM_LEFT_CORNER = '\u2514';

    /**
     * Light horizontal line (0X7D)
     */
    public static final char UNICODE_HORIZONTAL_LINE = '\u2500';

    /**
     * Light corner top left (0X7F)
     */
    public static final char UNICODE_TOP_LEFT_CORNER = '\u250C';
    
    /**
     * Replacement char for G2 codes without a mapping, read once at class load from a system
     * property named after this class; only the property's first char is used, and a space is the
     * default.
     */
    public static final char UNICODE_UNDEFINED_G2 = System.getProperty(CodingLayerProcessor.class.getCanonicalName() + ".UNICODE_UNDEFINED_G2", " ").charAt(0);
    /**
     * Added for every G3 code other than CC, and for CC too when private Unicode is switched off.
     */
    public static final char UNICODE_UNDEFINED_G3 = '_';
    
    /**
     * When true (the default), TSP, NBTSP and CC map to the private-use chars below, keeping them
     * distinct from ordinary spaces and underscores; when false they become U+0020, U+00A0 and the
     * G3 placeholder.
     */
    public static final boolean USE_PRIVATE_UNICODE = Boolean.parseBoolean(System.getProperty(CodingLayerProcessor.class.getCanonicalName() + ".USE_PRIVATE_UNICODE", "true"));
    public static final char PRIVATE_UNICODE_TSP = '\uE000';
    public static final char PRIVATE_UNICODE_NBTSP = '\uE001';
    public static final char PRIVATE_UNICODE_CC = '\uE002';
    
    /**
     * Six-bit colour codes as rebuilt by decodeColor: red in bits 5–4, green in 3–2, blue in 1–0,
     * each component either 0 or 2. For example yellow 0x28 is red 2, green 2, blue 0.
     */
    public static final int COLOR_CODE_BLACK = 0x00;
    public static final int COLOR_CODE_WHITE = 0x2A;
    public static final int COLOR_CODE_RED = 0x20;
    public static final int COLOR_CODE_GREEN = 0x08;
    public static final int COLOR_CODE_BLUE = 0x02;
    public static final int COLOR_CODE_YELLOW = 0x28;
    public static final int COLOR_CODE_MAGENTA = 0x22;
    public static final int COLOR_CODE_CYAN = 0x0A;
    
    /**
     * At 128 buffered bytes checkBufferFull ends a pending delay, and processDelay refuses a new
     * delay when 128 or more unconsumed bytes remain, so held commands are flushed while the
     * 256-byte array still has room.
     */
    private static final int SERVICE_INPUT_BUFFER_FULL_SIZE = 128;
    private static final int SERVICE_INPUT_BUFFER_SIZE = 256;
    /**
     * The delay field holds an absolute deadline, and 0 is reserved as the not-delayed value
     * tested by isDelayed.
     */
    private static final long NO_DELAY = 0;
    
    /**
     * Receives every decoded command and character; this class keeps no caption state of its own
     * besides the byte buffer.
     */
    private final InterpretationLayerProcessorInterface interpretationLayerProcessor;
    
    /**
     * Raw service bytes; the valid data is always the range from 0 up to
     * serviceInputBufferCurrentSize, because blocks are appended at that size and cleanup moves
     * leftovers to the front.
     */
    private final byte[] serviceInputBuffer = new byte[SERVICE_INPUT_BUFFER_SIZE];
    /**
     * Count of valid bytes at the front of serviceInputBuffer; new blocks are copied in starting
     * here.
     */
    private int serviceInputBufferCurrentSize;
    /**
     * Position of the next byte to parse; getNextByte and skipNextBytes advance it, cancelDelay
     * moves it back to the consumed mark to replay held commands.
     */
    private int serviceInputBufferIndex;
    /**
     * End of the last fully parsed command, set by shouldProcessCommandNow; any bytes after it at
     * the end of a pass belong to a command whose bytes have not all arrived.
     */
    private int serviceInputBufferCompleteCommandsSize;
    /**
     * End of the last command that was dispatched or acknowledged; bytes between this and the
     * complete-commands mark are commands held by a delay, and this mark never passes the
     * complete-commands mark.
     */
    private int serviceInputBufferConsumedSize;
    /**
     * Only stored by setTimeout and returned by getTimeout; nothing in this class reads it
     * otherwise.
     */
    private long serviceClearTimeout;

    /**
     * Set to true on each processServiceBlock call and changed by onStateChanged; reset() leaves
     * it as is.
     */
    private boolean servicePresent;
    /**
     * Absolute deadline in TimestampHolder milliseconds, or NO_DELAY. Example: a DLY parameter of
     * 10 read at time 5000 sets 6000, and commands are held until a check sees 6000 or later.
     */
    private long delay;
    
    /**
     * Last byte read by getNextByte, as 0–255; every handler reads it right after the call, since
     * the next read overwrites it.
     */
    private int nextByte;
    
	/**
	 * Entry n is true when bit n of a window-set parameter is set; the same array is refilled and
	 * passed on by every window command.
	 */
	private final boolean[] windowMap = new boolean[8];
    
    public CodingLayerProcessor(InterpretationLayerProcessorInterface interpretationLayerProcessor)
    {
        assert(interpretationLayerProcessor != null);
        
        this.interpretationLayerProcessor = interpretationLayerProcessor;
        
        // reset() also resets the interpretation layer, so the receiver is reset once as part of
        // construction.
        reset();
    }
    
    /**
     * Appends the block, lets a full buffer end any delay, then parses everything available in the
     * same call.
     */
    public final void processServiceBlock(ServiceBlock serviceBlock)
    {
        servicePresent = true;
        
        addServiceBlockToBuffer(serviceBlock);
        // Runs before parsing so that, with 128 or more bytes buffered during a delay, the held
        // commands are replayed in this pass instead of waiting for the deadline.
        checkBufferFull();
    	processServiceInputBuffer();
    }

    /**
     * Reruns the buffer pass without new data, so an expired deadline is noticed by
     * checkDelayTimeout and held commands are replayed. Before the deadline, parsing resumes past
     * the held commands, and with no new bytes nothing is dispatched.
     */
    public final void processDelayTimeout()
    {
    	processServiceInputBuffer();
    }
    
    private final void processServiceInputBuffer()
    {
        // The deadline is checked first so an expired delay rewinds the index before new bytes are
        // parsed, keeping held commands ahead of newer ones.
        checkDelayTimeout();

        while (processNextCode());

        // Handlers return false only when the data runs out, either at its end or inside a
        // command, so the buffer is compacted here to keep held and partial commands for the next
        // pass.
        cleanupServiceInputBuffer();
    }
    
    /**
     * Reads one byte and dispatches on its range: 0x00–0x1F C0, 0x20–0x7F G0, 0x80–0x9F C1,
     * 0xA0–0xFF G1. Returns false when no byte is left or the command's remaining bytes are
     * missing, which ends the parse loop.
     */
    private final boolean processNextCode()
    {
        if (!getNextByte())
        {
            return false;
        }

        if (nextByte <= 0x1F)
        {
            return processC0Code();
        }
        else if (nextByte <= 0x7F)
        {
            return processG0Code();
        }
        else if (nextByte <= 0x9F)
        {
            return processC1Code();
        }
        else
        {
            return processG1Code();
        }
    }

    /**
     * Masking with 0xFF turns a signed byte such as -1 into 255, so the range tests in the
     * dispatchers see unsigned values.
     */
    private final boolean getNextByte()
    {
        if (serviceInputBufferIndex >= serviceInputBufferCurrentSize)
        {
            return false;
        }

        nextByte = serviceInputBuffer[serviceInputBufferIndex] & 0xFF;
        
    	serviceInputBufferIndex++;
    	
    	return true;
    }

    private final boolean skipNextBytes(int count)
    {
        assert(count >= 0);
        
        // The next count bytes are all present only if index + count <= size. Example: index 5,
        // count 2, size 6 gives 6 >= 6, so the skip fails and the index stays where it is.
        if (serviceInputBufferIndex + count - 1 >= serviceInputBufferCurrentSize)
        {
            if (errorLog.isDebugEnabled())
            {
                int missingBytes = serviceInputBufferIndex + count - 1 - serviceInputBufferCurrentSize;
                errorLog.warn("Incomplete command in service block. Missing at least "+missingBytes+" byte(s).");
            }
            return false;
        }
        
        serviceInputBufferIndex += count;
        
		assert(count <= serviceInputBufferCurrentSize);
        return true;
    }
    
    /**
     * Compacts the buffer after each pass. When not delayed, the consumed and complete marks are
     * equal, so only a trailing incomplete command survives, moved to offset 0 with index 0, and
     * it is parsed again from its first byte when more bytes arrive.
     */
    private final void cleanupServiceInputBuffer()
    {
    	assert(serviceInputBufferIndex == serviceInputBufferCurrentSize);
    	assert(isDelayed() || serviceInputBufferConsumedSize == serviceInputBufferCompleteCommandsSize);

        // Bytes after the last complete command are a command cut off by the end of the data; they
        // are only logged here, and the copy below keeps them.
        int incompleteCommandSize = serviceInputBufferCurrentSize - serviceInputBufferCompleteCommandsSize;
        if (incompleteCommandSize != 0)
        {
            if (errorLog.isDebugEnabled())
            {
                StringBuffer message = new StringBuffer("Incomplete command ending the service block: ");
                for (int i = serviceInputBufferCompleteCommandsSize; i < serviceInputBufferCurrentSize; i++)
                {
                    message.append("0x");
                    message.append(Integer.toHexString(serviceInputBuffer[i] & 0xff));
                    message.append(",");
                }
                errorLog.warn(message.toString());
            }
        }
        
        // The bytes from the consumed mark to the end of the data are kept; they move to the
        // front. Bytes of a trailing incomplete command are logged and carried over, to be parsed
        // again with the next block. Example: consumed 10, complete 14, size 17 leaves bytes
        // 10..16 at 0..6, with index 4 and size 7.
        int notConsumedDataSize = serviceInputBufferCurrentSize - serviceInputBufferConsumedSize;
        System.arraycopy(serviceInputBuffer, serviceInputBufferConsumedSize, serviceInputBuffer, 0, notConsumedDataSize);
    	
    	// The index points past the held complete commands, so the next pass starts with any
    	// carried incomplete command or new data and does not parse held commands twice. A later
    	// cancelDelay rewinds to 0 to replay them.
    	serviceInputBufferIndex = serviceInputBufferCompleteCommandsSize - serviceInputBufferConsumedSize;
    	serviceInputBufferCurrentSize = notConsumedDataSize;
    	serviceInputBufferConsumedSize = 0;
    	serviceInputBufferCompleteCommandsSize = serviceInputBufferIndex;
    	
    	if(traceLog.isDebugEnabled())
    	{
    		// Zeroing the unused tail only affects what a debugger or dump shows; parsing never
    		// reads at or past serviceInputBufferCurrentSize.
    		Arrays.fill(serviceInputBuffer, serviceInputBufferCurrentSize, serviceInputBuffer.length, (byte)0);
    	}
    	
    	assert(isDelayed() || serviceInputBufferIndex == 0);
    }

    /**
     * Seven C0 codes, EXT1 among them, have their own handlers; every other C0 code goes to
     * processUndefinedC0Code, which skips its parameter bytes.
     */
    private final boolean processC0Code()
    {
        assert(nextByte >= 0);
        assert(nextByte <= 0x1F);

        switch (nextByte)
        {
        case CODE_NUL:
            return processNulCode();
        case CODE_ETX:
            return processEtxCode();
        case CODE_BS:
            return processBsCode();
        case CODE_FF:
            return processFfCode();
        case CODE_CR:
            return processCrCode();
        case CODE_HCR:
            return processHcrCode();
        case CODE_EXT1:
            return processExt1Code();
        default:
            return processUndefinedC0Code();
        }
    }

    /**
     * C0 and C1 handlers share one pattern: read every parameter first and return false if one is
     * missing, then call shouldProcessCommandNow and dispatch only if it returns true. While
     * delayed, the command is parsed but stays in the buffer for replay.
     */
    private final boolean processEtxCode()
    {
		traceLog.debug("Command: ETX");
        if (shouldProcessCommandNow())
        {
			interpretationLayerProcessor.endOfText();
        }
        return true;
    }

    /**
     * The byte after EXT1 selects C2, G2, C3 or G3 using the same ranges as processNextCode. If
     * the data ends right after EXT1, nothing is marked complete and the EXT1 byte is carried to
     * the next pass.
     */
    private final boolean processExt1Code()
    {
        if (!getNextByte())
        {
            return false;
        }
        
		traceLog.debug("Command: EXT1");

        if (nextByte <= 0x1F)
        {
            return processC2Code();
        }
        else if (nextByte <= 0x7F)
        {
            return processG2Code();
        }
        else if (nextByte <= 0x9F)
        {
            return processC3Code();
        }
        else
        {
            return processG3Code();
        }
    }

    private final boolean processBsCode()
    {
		traceLog.debug("Command: BS");
        if (shouldProcessCommandNow())
        {
            interpretationLayerProcessor.backspace();
        }
        return true;
    }

    /**
     * FF clears the current window and then puts the pen at row 0, column 0.
     */
    private final boolean processFfCode()
    {
		traceLog.debug("Command: FF");

		if (shouldProcessCommandNow())
        {
            interpretationLayerProcessor.clearCurrentWindow();
            interpretationLayerProcessor.setPenLocation(0, 0);
        }
        
        return true;
    }

    /**
     * Nothing is dispatched, but shouldProcessCommandNow still moves the marks past the byte;
     * otherwise it would count as an incomplete command and be carried over.
     */
    private final boolean processNulCode()
    {
		traceLog.debug("Command: NUL");
		shouldProcessCommandNow();
        return true;
    }

    private final boolean processCrCode()
    {
		traceLog.debug("Command: CR");
        
		if (shouldProcessCommandNow())
        {
            interpretationLayerProcessor.newLine();
        }
        return true;
    }

    private final boolean processHcrCode()
    {
		traceLog.debug("Command: HCR");
		if (shouldProcessCommandNow())
        {
            interpretationLayerProcessor.clearLine();
        }
        return true;
    }

    /**
     * The skip length is fixed by range: 0x00–0x0F take no parameters, 0x11–0x17 one, 0x18–0x1F
     * two; 0x10 is EXT1 and is handled before this. Example: 0x18 with two parameter bytes
     * consumes three bytes in all.
     */
    private final boolean processUndefinedC0Code()
    {
        assert(nextByte >= 0);
        assert(nextByte <= 0x1F);

        int byteToSkip;
        if (nextByte <= 0x0F)
        {
            // [C0] undefined
            byteToSkip = 0;
        }
        else if (nextByte <= 0x17)
        {
            // [C0] undefined + 1 byte
            byteToSkip = 1;
        }
        else
        {
            // [C0] undefined + 2 bytes
            byteToSkip = 2;
        }

        if (traceLog.isDebugEnabled())
        {
            traceLog.debug("Command: Undefined C0 Code: 0x" + Integer.toHexString(nextByte)+" Length="+(1+byteToSkip));
        }
        // When the parameters are missing, the index and complete mark are left where they were,
        // so the code byte and any partial parameters are carried over to the next block.
        if (skipNextBytes(byteToSkip))
        {
            shouldProcessCommandNow();
        	return true;
        }

        return false;
    }

    /**
     * The CW and DF codes pass the window number fixed by their code. The codes with no case,
     * 0x93–0x96, fall to the undefined branch below, which reads no parameter bytes.
     */
    private final boolean processC1Code()
    {
        assert(nextByte >= 0x80);
        assert(nextByte <= 0x9F);

        switch (nextByte)
        {
        case CODE_CW0:
        	return processSetCurrentWindow(0);
        case CODE_CW1:
        	return processSetCurrentWindow(1);
        case CODE_CW2:
        	return processSetCurrentWindow(2);
        case CODE_CW3:
        	return processSetCurrentWindow(3);
        case CODE_CW4:
        	return processSetCurrentWindow(4);
        case CODE_CW5:
        	return processSetCurrentWindow(5);
        case CODE_CW6:
        	return processSetCurrentWindow(6);
        case CODE_CW7:
        	return processSetCurrentWindow(7);
        	
        case CODE_CLW:
            return processClearWindows();
        case CODE_DSW:
            return processDisplayWindows();
        case CODE_HDW:
            return processHideWindows();
        case CODE_TGW:
            return processToggleWindows();
        case CODE_DLW:
            return processDeleteWindows();
        case CODE_DLY:
            return processDelay();
        case CODE_DLC:
            return processDelayCancel();
        case CODE_RST:
            return processReset();

        case CODE_SPA:
            return processSetPenAttributes();
        case CODE_SPC:
            return processSetPenColor();
        case CODE_SPL:
            return processSetPenLocation();

        case CODE_SWA:
            return processSetWindowAttributes();

        case CODE_DF0:
        	return processDefineWindow(0);
        case CODE_DF1:
        	return processDefineWindow(1);
        case CODE_DF2:
        	return processDefineWindow(2);
        case CODE_DF3:
        	return processDefineWindow(3);
        case CODE_DF4:
        	return processDefineWindow(4);
        case CODE_DF5:
        	return processDefineWindow(5);
        case CODE_DF6:
        	return processDefineWindow(6);
        case CODE_DF7:
        	return processDefineWindow(7);
        }

        // [C1] undefined
        traceLog.debug("Command: Undefined C1 Code: 0x" + Integer.toHexString(nextByte));
        // Marks the single undefined byte complete so it is dropped rather than carried over.
        shouldProcessCommandNow();
        return true;
    }

    private final boolean processSetCurrentWindow(int windowId)
    {
		if(traceLog.isDebugEnabled())
		{
			traceLog.debug("Command: CW"+windowId);
		}
        if (shouldProcessCommandNow())
        {
            interpretationLayerProcessor.setCurrentWindow(windowId);
        }

        return true;
    }

    /**
     * DFn carries six parameter bytes, all read before anything is dispatched, so a definition
     * split across blocks is retried whole. Row and column counts are sent as field value plus
     * one, so a field of 0 means one row.
     */
    private final boolean processDefineWindow(final int windowId)
    {
        if (!getNextByte())
        {
            return false;
        }
        int param1 = nextByte;

        if (!getNextByte())
        {
            return false;
        }
        int param2 = nextByte;

        if (!getNextByte())
        {
            return false;
        }
        int param3 = nextByte;

        if (!getNextByte())
        {
            return false;
        }
        int param4 = nextByte;

        if (!getNextByte())
        {
            return false;
        }
        int param5 = nextByte;

        if (!getNextByte())
        {
            return false;
        }
        int param6 = nextByte;
        
		if(traceLog.isDebugEnabled())
		{
			traceLog.debug("Command: DF"+windowId);
		}
        if (shouldProcessCommandNow())
        {
            boolean visible = Mask.extract(param1, 5, 1) == 1;
            boolean rowLock = Mask.extract(param1, 4, 1) == 1;
            boolean columnLock = Mask.extract(param1, 3, 1) == 1;
            int priority = Mask.extract(param1, 0, 7);

            boolean relativePositioning = Mask.extract(param2, 7, 1) == 1;
            int anchorVertical = Mask.extract(param2, 0, 127);

            // The horizontal anchor takes the whole third byte, while the vertical anchor above is
            // limited to the low seven bits of the second.
            int anchorHorizontal = param3;

            int anchorPoint = Mask.extract(param4, 4, 15);
            int rowCount = Mask.extract(param4, 0, 15) + 1;

            int columnCount = Mask.extract(param5, 0, 63) + 1;

            int windowStyleId = Mask.extract(param6, 3, 7);
            int penStyleId = Mask.extract(param6, 0, 7);
            
    		if(traceLog.isDebugEnabled())
    		{
    			traceLog.debug(
    					"Window definition: windowId=" + windowId +
    					" visible=" + visible +
    					" anchorVertical=" + anchorVertical +
    					" anchorHorizontal=" + anchorHorizontal +
    					" rowCount=" + rowCount +
    					" columnCount=" + columnCount +
    					" rowLock=" + rowLock +
    					" columnLock=" + columnLock +
    					" priority=" + priority +
    					" anchorPoint="+anchorPoint +
    					" relativePositioning="+relativePositioning +
    					" windowStyleId="+windowStyleId +
    					" penStyleId="+penStyleId);
    		}
            
            interpretationLayerProcessor.defineWindow(windowId, priority, anchorPoint, relativePositioning, anchorVertical, anchorHorizontal, rowCount, columnCount, rowLock, columnLock, visible, windowStyleId, penStyleId);
        }

        return true;
    }

    /**
     * SWA carries four parameter bytes. The border type is split, with its two low bits in the
     * second byte and its high bit in the third, and is joined after extraction.
     */
    private final boolean processSetWindowAttributes()
    {
        if (!getNextByte())
        {
            return false;
        }
        int param1 = nextByte;

        if (!getNextByte())
        {
            return false;
        }
        int param2 = nextByte;

        if (!getNextByte())
        {
            return false;
        }
        int param3 = nextByte;

        if (!getNextByte())
        {
            return false;
        }
        int param4 = nextByte;

        traceLog.debug("Command: SWA");

        if (shouldProcessCommandNow())
        {
            int fillOpacity = Mask.extract(param1, 6, 3);
            int fillRawColor = Mask.extract(param1, 0, 63);
            Color fillColor = decodeColor(fillRawColor);

            int borderTypeB1B0 = Mask.extract(param2, 6, 3);
            int borderRawColor = Mask.extract(param2, 0, 63);
            Color borderColor = decodeColor(borderRawColor);

            int borderTypeB2 = Mask.extract(param3, 7, 1);
            boolean wordWrap = Mask.extract(param3, 6, 1) == 1;
            int printDirection = Mask.extract(param3, 4, 3);
            int scrollDirection = Mask.extract(param3, 2, 3);
            int justify = Mask.extract(param3, 0, 3);

            int effectSpeed = Mask.extract(param4, 4, 15);
            int effectDirection = Mask.extract(param4, 2, 3);
            int displayEffect = Mask.extract(param4, 0, 3);

            // Example: a high bit of 1 and low bits of 2 give (1 << 2) | 2 = 6.
            int borderType = (borderTypeB2 << 2) | borderTypeB1B0;

            interpretationLayerProcessor.setWindowAttributes(justify, printDirection, scrollDirection, wordWrap, displayEffect, effectDirection, effectSpeed, fillColor, fillOpacity, borderType, borderColor);
        }
        return true;
    }

    /**
     * SPA carries two parameter bytes; the fields go to setPenAttributes in a different order from
     * their layout, so match the parameter order when editing the call.
     */
    private final boolean processSetPenAttributes()
    {
        if (!getNextByte())
        {
            return false;
        }
        int param1 = nextByte;

        if (!getNextByte())
        {
            return false;
        }
        int param2 = nextByte;

        traceLog.debug("Command: SPA");

        if (shouldProcessCommandNow())
        {
            int textTag = Mask.extract(param1, 4, 15);
            int offset = Mask.extract(param1, 2, 3);
            int penSize = Mask.extract(param1, 0, 3);

            boolean italics = Mask.extract(param2, 7, 1) == 1;
            boolean underline = Mask.extract(param2, 6, 1) == 1;
            int edgeType = Mask.extract(param2, 3, 7);
            int fontStyle = Mask.extract(param2, 0, 7);

            if(traceLog.isDebugEnabled())
            {
                traceLog.debug(
    					"Pen attributes: penSize=" + penSize +
    					" offset=" + offset +
    					" italics=" + italics +
    					" underline=" + underline +
    					" textTag=" + textTag +
    					" edgeType=" + edgeType +
    					" fontStyle="+fontStyle);
            }

            interpretationLayerProcessor.setPenAttributes(penSize, fontStyle, textTag, offset, italics, underline, edgeType);
        }

        return true;
    }

    /**
     * SPL sends the extracted row and column on without a range check here.
     */
    private final boolean processSetPenLocation()
    {
        if (!getNextByte())
        {
            return false;
        }
        int param1 = nextByte;

        if (!getNextByte())
        {
            return false;
        }
        int param2 = nextByte;

        traceLog.debug("Command: SPL");

        if (shouldProcessCommandNow())
        {
            int row = Mask.extract(param1, 0, 15);
            int column = Mask.extract(param2, 0, 63);

            if (traceLog.isDebugEnabled())
            {
                traceLog.debug("Pen Location: row=" + row + " column=" + column);
            }

            interpretationLayerProcessor.setPenLocation(row, column);
        }

        return true;
    }

    /**
     * SPC carries three bytes: foreground and background colours each with an opacity, and an edge
     * colour without one; every colour goes through decodeColor.
     */
    private final boolean processSetPenColor()
    {
        if (!getNextByte())
        {
            return false;
        }
        int param1 = nextByte;

        if (!getNextByte())
        {
            return false;
        }
        int param2 = nextByte;

        if (!getNextByte())
        {
            return false;
        }
        int param3 = nextByte;

        traceLog.debug("Command: SPC");

        if (shouldProcessCommandNow())
        {
            int fgOpacity = Mask.extract(param1, 6, 3);
            int fgRawColor = Mask.extract(param1, 0, 63);
            Color fgColor = decodeColor(fgRawColor);

            int bgOpacity = Mask.extract(param2, 6, 3);
            int bgRawColor = Mask.extract(param2, 0, 63);
            Color bgColor = decodeColor(bgRawColor);

            int edgeRawColor = Mask.extract(param3, 0, 63);
            Color edgeColor = decodeColor(edgeRawColor);

            interpretationLayerProcessor.setPenColor(fgColor, fgOpacity, bgColor, bgOpacity, edgeColor);
        }

        return true;
    }

    /**
     * CLW, DSW, TGW, DLW and HDW share one shape: a single byte of window bits, decoded into
     * windowMap just before the call.
     */
    private final boolean processClearWindows()
    {
        if (!getNextByte())
        {
            return false;
        }
        int param1 = nextByte;

        traceLog.debug("Command: CLW");

        if (shouldProcessCommandNow())
        {
        	decodeWindowMap(param1);
        	interpretationLayerProcessor.clearWindows(windowMap);
        }

        return true;
    }

    private final boolean processDisplayWindows()
    {
        if (!getNextByte())
        {
            return false;
        }
        int param1 = nextByte;

        traceLog.debug("Command: DSW");

        if (shouldProcessCommandNow())
        {
        	decodeWindowMap(param1);
        	interpretationLayerProcessor.displayWindows(windowMap);
        }

        return true;
    }

    private final boolean processToggleWindows()
    {
        if (!getNextByte())
        {
            return false;
        }
        int param1 = nextByte;

        traceLog.debug("Command: TGW");

        if (shouldProcessCommandNow())
        {
        	decodeWindowMap(param1);
        	interpretationLayerProcessor.toggleWindows(windowMap);
        }

        return true;
    }

    /**
     * The DLY parameter is multiplied by 100 to give milliseconds, so 25 gives 2500 ms; a
     * parameter of 0 is ignored by setDelay.
     */
    private final boolean processDelay()
    {
        if (!getNextByte())
        {
            return false;
        }
        int param1 = nextByte;
        
        traceLog.debug("Command: DLY");

        if (shouldProcessCommandNow())
        {
            long delay = param1 * 100;
            // The consumed mark has just moved past this DLY, so this counts the bytes after it;
            // with 128 or more waiting, no delay is set and parsing continues at once.
            int remainingCommandSize = serviceInputBufferCurrentSize - serviceInputBufferConsumedSize;
            if (remainingCommandSize < SERVICE_INPUT_BUFFER_FULL_SIZE)
            {
            	setDelay(delay);
            }
        }

        return true;
    }

    /**
     * DLC does not go through shouldProcessCommandNow. While delayed, cancelDelay rewinds to the
     * consumed mark, and the held commands, this DLC included, are parsed again in the same pass;
     * on that second pass no delay is active, so the DLC only acknowledges itself.
     */
    private final boolean processDelayCancel()
    {
        traceLog.debug("Command: DLC");
        if (isDelayed())
        	cancelDelay();
        else
        	acknowledgeCommandProcessed();
        return true;
    }

    private final boolean processReset()
    {
    	traceLog.debug("Command: RST");
    	
    	//reset takes precedence over delay
    	//so if we are currently in delay state, we need to set delay back to off
    	//and set up the processor to execute the reset method.
    	//We are calling acknowledgeCommandProcessed because we don't want
    	//the service input buffer index to point back at the reset command.
        acknowledgeCommandProcessed();
        // Commands held by a delay before the RST were counted as consumed by the acknowledgement
        // above, so they are dropped, not replayed; the receiver is reset before the delay is
        // cleared.
        interpretationLayerProcessor.reset();
        cancelDelay();
    	return true;
    }

    private final boolean processDeleteWindows()
    {
        if (!getNextByte())
        {
            return false;
        }
        int param1 = nextByte;

        traceLog.debug("Command: DLW");

        if (shouldProcessCommandNow())
        {
        	decodeWindowMap(param1);
        	interpretationLayerProcessor.deleteWindows(windowMap);
        }

        return true;
    }

    private final boolean processHideWindows()
    {
        if (!getNextByte())
        {
            return false;
        }
        int param1 = nextByte;
        traceLog.debug("Command: HDW");

        if (shouldProcessCommandNow())
        {
        	decodeWindowMap(param1);
        	interpretationLayerProcessor.hideWindows(windowMap);
        }

        return true;
    }

    /**
     * Bit n of the parameter sets entry n of the shared array, so 0x05 selects windows 0 and 2 and
     * clears the rest.
     */
    private final void decodeWindowMap(int windowMap)
    {
        for (int windowId = 0; windowId < 8; windowId++)
        {
            this.windowMap[windowId] = Mask.extract(windowMap, windowId, 1) == 1;
        }

        if (traceLog.isDebugEnabled())
        {
            StringBuffer buffer = new StringBuffer();

            for (int windowId = 0; windowId < 8; windowId++)
            {
                buffer.append(" " + windowId + "=" + this.windowMap[windowId]);
            }

            traceLog.debug("Window map:" + buffer.toString());
        }
    }

    /**
     * Takes a six-bit colour with two bits per component and reduces each component to 0 or 2 by
     * clearing its low bit. The 64 inputs collapse onto the eight COLOR_CODE values. Example:
     * components 3, 1, 0 become 2, 0, 0, which rebuild to 0x20 and give RED.
     */
    private final Color decodeColor(int color)
    {
        assert(color <= 63);

        int colorRed = Mask.extract(color, 4, 3);
        int colorGreen = Mask.extract(color, 2, 3);
        int colorBlue = Mask.extract(color, 0, 3);

        // remove last bit:
        colorRed &= ~1;
        colorGreen &= ~1;
        colorBlue &= ~1;

        // Each component is now 0 or 2, so the rebuilt value is one of eight codes, and each of
        // them has a case below.
        color = (colorRed << 4) | (colorGreen << 2) | (colorBlue);

        switch (color)
        {
        case COLOR_CODE_BLACK:
            return Color.BLACK;
        case COLOR_CODE_BLUE:
            return Color.BLUE;
        case COLOR_CODE_GREEN:
            return Color.GREEN;
        case COLOR_CODE_CYAN:
            return Color.CYAN;
        case COLOR_CODE_RED:
            return Color.RED;
        case COLOR_CODE_MAGENTA:
            return Color.MAGENTA;
    	case COLOR_CODE_YELLOW:
    		return Color.YELLOW;
        case COLOR_CODE_WHITE:
            return Color.WHITE;
        default:
        	return Color.WHITE;
        }
    }

    /**
     * While delayed, a G0 byte is only logged and stays in the buffer like any command, to be
     * added when the held data is replayed.
     */
    private final boolean processG0Code()
    {
        assert(nextByte >= 0x20);
        assert(nextByte <= 0x7F);
        
        if(shouldProcessCommandNow())
        {
        	// 0x7F becomes a music note; every other G0 byte is added as the char of the same
        	// value, so 0x41 is added as 'A'.
        	if(nextByte == CODE_MUSIC_NOTE)
        	{
				if(traceLog.isDebugEnabled())
				{
					traceLog.debug("Command: G0 code: "+UNICODE_MUSIC_NOTE);
				}
				
				interpretationLayerProcessor.addCharacter(UNICODE_MUSIC_NOTE);
        	}
        	else
        	{
				if(traceLog.isDebugEnabled())
				{
					traceLog.debug("Command G0 code: 0x"+Integer.toHexString(nextByte)+" "+(char)nextByte);
				}

				interpretationLayerProcessor.addCharacter((char) nextByte);
        	}
        }
        else
        {
			if(traceLog.isDebugEnabled())
			{
				traceLog.debug("Command G0 code: 0x"+Integer.toHexString(nextByte)+" "+(char)nextByte);
			}
        }

        
        return true;
    }

    /**
     * Each G1 byte is added as the char with the same numeric value, which in Java's UTF-16 chars
     * is the matching Latin-1 code point, so 0xE9 is added as 'é'.
     */
    private final boolean processG1Code()
    {
        assert(nextByte >= 0xA0);
        assert(nextByte <= 0xFF);

        if(traceLog.isDebugEnabled())
        {
        	traceLog.debug("Command G1 code: 0x"+Integer.toHexString(nextByte)+" "+(char)nextByte);
        }
        if(shouldProcessCommandNow())
        {
        	interpretationLayerProcessor.addCharacter((char)nextByte);
        }

        return true;
    }

    /**
     * The parameter count is fixed by range: 0x00–0x07 none, 0x08–0x0F one, 0x10–0x17 two,
     * 0x18–0x1F three. With the EXT1 prefix, 0x18 and its parameters take five bytes.
     */
    private final boolean processC2Code()
    {
        assert(nextByte >= 0);
        assert(nextByte <= 0x1F);

        int byteToSkip;
        if (nextByte <= 0x07)
        {
            // [C2] undefined
            byteToSkip = 0;
        }
        else if (nextByte <= 0x0f)
        {
            // [C2] undefined + 1 byte
            byteToSkip = 1;
        }
        else if (nextByte <= 0x17)
        {
            // [C2] undefined + 2 byte
            byteToSkip = 2;
        }
        else
        {
            // [C2] undefined + 3 byte
            byteToSkip = 3;
        }

        if (skipNextBytes(byteToSkip))
        {
	        if (traceLog.isDebugEnabled())
	        {
	            traceLog.debug("Command: Undefined C2 Code: 0x" + Integer.toHexString(nextByte)+" Length="+(1+byteToSkip));
	        }
	        
	        shouldProcessCommandNow();
        }
        else
        {
        	return false;
        }
        
        return true;
    }

    /**
     * 0x80–0x87 skip four bytes and 0x88–0x8F five. 0x90–0x9F first read a header byte, and the
     * length field taken from its low six bits gives how many more bytes to skip.
     */
    private final boolean processC3Code()
    {
        assert(nextByte >= 0x80);
        assert(nextByte <= 0x9F);
        
        int byteToSkip;
        if (nextByte <= 0x87)
        {
            // [C3] undefined + 4 bytes
            byteToSkip = 4;
        }
        else if (nextByte <= 0x8F)
        {
            // [C3] undefined + 5 bytes
            byteToSkip = 5;
        }
        else
        {
            // [C3] undefined + var bytes
            if (!getNextByte())
            {
                return false;
            }

            int header = nextByte;

            @SuppressWarnings("unused")
			int parameterBytes = Mask.extract(header, 6, 3);

            int lengthField = Mask.extract(header, 0, 63);

            byteToSkip = lengthField;
        }
        
        // A short command returns false with the index where it stopped; nothing is marked
        // complete, so its bytes are carried over and parsed again later.
        if(skipNextBytes(byteToSkip))
        {
            if (traceLog.isDebugEnabled())
             {
                 traceLog.debug("Command: Undefined C3 Code: 0x" + Integer.toHexString(nextByte)+" Length="+(1+byteToSkip));
             }
             
             shouldProcessCommandNow();
        }
        else
        {
        	return false;
        }
        
        return true;
    }

    /**
     * Listed G2 codes map to fixed chars; any other code in 0x20–0x7F becomes
     * UNICODE_UNDEFINED_G2. Example: 0x39 is added as the trade mark sign.
     */
    private final boolean processG2Code()
    {
        assert(nextByte >= 0x20);
        assert(nextByte <= 0x7F);

        if (traceLog.isDebugEnabled())
        {
            traceLog.debug("Command: G2 Code: 0x" + Integer.toHexString(nextByte));
        }
        
        if(shouldProcessCommandNow())
        {
        	char character;

        	switch (nextByte)
        	{
        	// With private Unicode on, TSP and NBTSP get their own private-use chars; with it off
        	// they fall back to a plain space and U+00A0.
        	case CODE_TSP:
        		character = (USE_PRIVATE_UNICODE ? PRIVATE_UNICODE_TSP : UNICODE_SP);
        		break;
        	case CODE_NBTSP:
        		character = (USE_PRIVATE_UNICODE ? PRIVATE_UNICODE_NBTSP : UNICODE_NBSP);
        		break;
        	case CODE_LOWERCASE_OE:
        		character = UNICODE_LOWERCASE_OE;
        		break;
        	case CODE_UPPERCASE_OE:
        		character = UNICODE_UPPERCASE_OE;
        		break;
        	case CODE_LOWERCASE_CARON_S:
        		character = UNICODE_LOWERCASE_CARON_S;
        		break;
        	case CODE_UPPERCASE_CARON_S:
        		character = UNICODE_UPPERCASE_CARON_S;
        		break;
        	case CODE_TM:
        		character = UNICODE_TM;
        		break;
        	case CODE_SM:
        		character = UNICODE_SM;
        		break;
        	case CODE_UPPERCASE_TREMA_Y:
        		character = UNICODE_UPPERCASE_TREMA_Y;
        		break;
        	case CODE_BOX:
        		character = UNICODE_BOX;
        		break;
        	case CODE_LEFT_SINGLE_QUOTE:
        		character = UNICODE_LEFT_SINGLE_QUOTE;
        		break;
        	case CODE_RIGHT_SINGLE_QUOTE:
        		character = UNICODE_RIGHT_SINGLE_QUOTE;
        		break;
        	case CODE_LEFT_DOUBLE_QUOTE:
        		character = UNICODE_LEFT_DOUBLE_QUOTE;
        		break;
        	case CODE_RIGHT_DOUBLE_QUOTE:
        		character = UNICODE_RIGHT_DOUBLE_QUOTE;
        		break;
        	case CODE_BULLET:
        		character = UNICODE_BULLET;
        		break;
        	case CODE_3DOTS:
				character = UNICODE_3DOTS;
				break;
        	case CODE_1ON8:
        		character = UNICODE_1ON8;
        		break;
        	case CODE_3ON8:
        		character = UNICODE_3ON8;
        		break;
        	case CODE_5ON8:
        		character = UNICODE_5ON8;
        		break;
        	case CODE_7ON8:
        		character = UNICODE_7ON8;
        		break;
        	case CODE_VERTICAL_LINE:
        		character = UNICODE_VERTICAL_LINE;
        		break;
        	case CODE_TOP_RIGHT_CORNER:
        		character = UNICODE_TOP_RIGHT_CORNER;
        		break;
        	case CODE_BOTTOM_LEFT_CORNER:
        		character = UNICODE_BOTTOM_LEFT_CORNER;
        		break;
        	case CODE_HORIZONTAL_LINE:
        		character = UNICODE_HORIZONTAL_LINE;
        		break;
        	case CODE_TOP_LEFT_CORNER:
        		character = UNICODE_TOP_LEFT_CORNER;
        		break;

        	default:
        		character = UNICODE_UNDEFINED_G2;
        	}

        	if (traceLog.isDebugEnabled())
        	{
        		traceLog.debug("Command: G2 Code: 0x" + Integer.toHexString(nextByte) + " Unicode translation: " + character);
        	}

            interpretationLayerProcessor.addCharacter(character);
        }
        
        return true;
    }

    /**
     * Only 0xA0 has its own mapping; every other G3 byte is added as the G3 placeholder '_'.
     */
    private final boolean processG3Code()
    {
        assert(nextByte >= 0xA0);
        assert(nextByte <= 0xFF);

        if (traceLog.isDebugEnabled())
        {
            traceLog.debug("Command: G3 Code: 0x" + Integer.toHexString(nextByte));
        }
        
        if(shouldProcessCommandNow())
        {
        	char character;

        	switch(nextByte)
        	{
        		case CODE_CC:
					character = USE_PRIVATE_UNICODE ? PRIVATE_UNICODE_CC : UNICODE_UNDEFINED_G3;
					traceLog.debug("Command: G3 Code: [CC]");
        			break;

        		default:
					character = UNICODE_UNDEFINED_G3;
					if (traceLog.isDebugEnabled())
					{
						traceLog.debug("Command: Undefined G3 Code: 0x" + Integer.toHexString(nextByte));
					}
        	}
        	
        	interpretationLayerProcessor.addCharacter(character);
        }
        
        return true;
    }

    /**
     * Setting the size to 0 drops every buffered byte, held commands included, and clearing delay
     * ends any delay; servicePresent and serviceClearTimeout are left unchanged.
     */
    public final void reset()
    {
        serviceInputBufferCurrentSize = 0;
        serviceInputBufferIndex = 0;
        serviceInputBufferConsumedSize = 0;
        serviceInputBufferCompleteCommandsSize = 0;

        delay = 0;
        nextByte = 0;

        if(traceLog.isDebugEnabled())
        {
            Arrays.fill(serviceInputBuffer, (byte)0);
        }

        interpretationLayerProcessor.reset();
    }

    /**
     * The deadline was set with TimestampHolder.currentTimeMillis in setDelay, so the comparison
     * uses the same clock; a deadline of 6000 expires at the first check at 6000 or later.
     */
    private final void checkDelayTimeout()
    {
        if (isDelayed() && TimestampHolder.currentTimeMillis() >= delay)
        {
        	cancelDelay();
        }
    }
    
    private final boolean isDelayed()
    {
    	return delay != NO_DELAY;
    }

    
    /**
     * Called once a command's bytes are all read, it moves the complete mark to the index. While
     * delayed it returns false and leaves the consumed mark behind, so the command is held for
     * replay; otherwise it advances both marks and returns true.
     */
    private final boolean shouldProcessCommandNow()
    {
    	serviceInputBufferCompleteCommandsSize = serviceInputBufferIndex;
    	if(isDelayed())
    	{
    		return false;
    	}
    	
    	acknowledgeCommandProcessed();
    	return true;
    }
    
    /**
     * Marks everything before the index as dispatched, so cleanup will not keep those bytes.
     */
    private final void acknowledgeCommandProcessed()
    {
    	serviceInputBufferConsumedSize = serviceInputBufferIndex;
		serviceInputBufferCompleteCommandsSize = serviceInputBufferIndex;
    }
    
    /**
     * Rewinding to the consumed mark makes the next reads start at the first held command; the
     * complete mark is not changed here.
     */
    private final void cancelDelay()
    {
        delay = NO_DELAY;
        serviceInputBufferIndex = serviceInputBufferConsumedSize;

		if(traceLog.isDebugEnabled())
		{
			traceLog.debug("Command processing resumed.");
		}
    }
    
    /**
     * Turns a relative delay into an absolute deadline: at time 5000 a delay of 2500 gives 7500. A
     * delay of 0 is ignored, so processing stays undelayed; callers reach this only when no delay
     * is active.
     */
    private final void setDelay(long newDelay)
    {
    	assert(delay == NO_DELAY);
    	
    	if(newDelay == NO_DELAY)
    	{
    		traceLog.debug("Ignored delay of 0.");
    		return;
    	}
    	
    	delay = TimestampHolder.currentTimeMillis() + newDelay;
        
    	if(traceLog.isDebugEnabled())
    	{
    		traceLog.debug("Command processing delayed for: "+newDelay+" milliseconds");
    	}
    }

    /**
     * Ends a delay once 128 bytes are buffered, so held commands are flushed while the 256-byte
     * array still has free space.
     */
    private final void checkBufferFull()
    {
        if (isDelayed() && serviceInputBufferCurrentSize >= SERVICE_INPUT_BUFFER_FULL_SIZE)
        {
        	cancelDelay();
        }
    }

    /**
     * Appends the block's actual bytes after the current data. A negative size, or one larger than
     * the free space, drops the whole block with a warning and leaves the parse state alone.
     * Example: with 200 bytes in use, a 60-byte block exceeds the 56 free bytes and is dropped.
     */
    private final void addServiceBlockToBuffer(ServiceBlock serviceBlock)
    {
    	int serviceBlockSize = serviceBlock.getActualBlockSize();
        
    	if (serviceBlockSize < 0 || serviceBlockSize > serviceInputBuffer.length - serviceInputBufferCurrentSize)
    	{
    		errorLog.warn("Service block of " + serviceBlockSize + " byte(s) does not fit in the service input buffer (" + serviceInputBufferCurrentSize + " byte(s) in use). Block dropped.");
    		return;
    	}
        
    	assert(serviceInputBufferCurrentSize + serviceBlockSize < SERVICE_INPUT_BUFFER_SIZE);

    	System.arraycopy(serviceBlock.getDataBuffer(), 0, serviceInputBuffer, serviceInputBufferCurrentSize, serviceBlockSize);
        serviceInputBufferCurrentSize += serviceBlockSize;
    }

	/**
	 * Allows to access immediately the timeout value.
	 */
	public final long getTimeout()
	{
		return serviceClearTimeout;
	}

	/**
	 * Indicates whether the service is present in the stream, or not.
	 */
	public final boolean isPresent()
	{
		return servicePresent;
	}

	/**
	 * Use to update the state of the service to active, or inactive.
	 * 
	 * @param present whether the service is present in the stream
	 */
	public final void onStateChanged(boolean present)
	{
		// Only a change from present to absent resets the buffer and receiver; any other change
		// just records the flag.
		if(this.servicePresent && !present)
		{
			//the service was present, but it's not anymore
			//calling reset here
			reset();
		}
		this.servicePresent = present;
	}

	/**
	 * Use to update the service clear timeout
	 * @param timeout the new service clear timeout
	 */
	public final void setTimeout(long timeout)
	{
		this.serviceClearTimeout = timeout;
	}

    /**
     * Delegates to the interpretation layer; this class keeps no character timestamps of its own.
     */
    public long getLastCharacterProcessedTimestamp()
    {
    	return interpretationLayerProcessor.getLastCharacterProcessedTimestamp();
    }
}
