/*
 * Decodes one 42-byte packet. init keeps the two header bytes and takes the packet number from the
 * low five bits of the first byte. It then copies 40 payload bytes into a buffer that is reused
 * across calls, and records a designation code for non-header packets. Every getter reads bits
 * from that stored state, so init must run first, and each init replaces what earlier getters
 * returned. The packet-specific getters (X/26 triplets, and X/28 and X/29 with designation 0 or 1)
 * check the packet number and designation, and return -1 when either does not match.
 */
package com.briberia.adapter.parser.wst;

public class WstRawParser implements WstRawParserInterface
{
    /**
     * Number of three-byte triplets in the payload; the X/26 getters accept offsets up to 36,
     * which is indices 0 to 12.
     */
    public static final int TTX_MAX_TRIPLET = 13;
    /**
     * Payload length; sizes the data buffer that init fills with length - 2 = 40 bytes.
     */
    public static final int COL_LIMIT = 40;
    public static final int ROW_LIMIT = 63;

    // raw data bytes.
    //

    private byte[] data = new byte[COL_LIMIT];

    // extracted Header bytes.
    //

    byte byte0;
    byte byte1;

    // Internal packet information
    //

    private int packetID;
    /**
     * Starts at -1 and is written only for non-header packets, so after a packet 0 it keeps the
     * value from the previous packet.
     */
    private int designation = -1;

    /**
     * Initialize the API with provided packet data.
     *
     * @param buf the packet buffer
     * @param index the offset to the start of packet in buffer
     * @param length the length of packet; must be exactly 42 bytes.
     */
    public void init(byte[] buf, int index, int length)
    {
        // Checked only when assertions are enabled; otherwise a length above 42 makes the copy
        // into the 40-byte data buffer throw IndexOutOfBoundsException.
        assert (length == 42);

        // extract header information first.
        byte0 = buf[index + 0];
        // For packet numbers 1 to 25 the payload copy starts at this byte, so byte1 is also
        // data[0] for them.
        byte1 = buf[index + 1];

        // obtain the packet ID
        packetID = (byte0 & 0x1F);

        // extract the data with respect to packet multiplexed information.
        if ((packetID == 0) || (packetID >= 26))
            System.arraycopy(buf, index + 2, data, 0, length - 2);
        else
            System.arraycopy(buf, index + 1, data, 0, length - 2);

        // extract the designation code for every packet other than the
        // header packet.
        if (packetID != 0)
            designation = (byte1 & 0x0F);
    }

    public int getPacketID()
    {
        return packetID;
    }

    public boolean getEraseFlag()
    {
        // Bits 5, 6 and 7 of the first header byte hold the erase, news and subtitle flags; bits 0
        // to 4 are the packet number.
        return (byte0 & 0x20) == 0x20;
    }

    public boolean getNewsFlag()
    {
        return (byte0 & 0x40) == 0x40;
    }

    public boolean getSubtitleFlag()
    {
        return (byte0 & 0x80) == 0x80;
    }

    public int getDesignation()
    {
        return designation;
    }

    /**
     * Returns the internal buffer itself, so the next init overwrites contents a caller may still
     * hold.
     */
    public byte[] getData()
    {
        return data;
    }

    public boolean getPkt0Suppress()
    {
        // Bits 0 to 4 of the second header byte give the suppress, update, interrupt, inhibit and
        // serial flags, read without checking the packet number.
        return (byte1 & 0x01) == 0x01;
    }

    public boolean getPkt0Update()
    {
        return (byte1 & 0x02) == 0x02;
    }

    public boolean getPkt0Interrupt()
    {
        return (byte1 & 0x04) == 0x04;
    }

    public boolean getPkt0Inhibit()
    {
        return (byte1 & 0x08) == 0x08;
    }

    public boolean getPkt0Serial()
    {
        return (byte1 & 0x10) == 0x10;
    }

    /**
     * Combines three bits of the second header byte into a subset number
     * selecting one of up to 8 subsets of the character set.
     *
     * @return the subset
     */
    public int getPkt0Subset()
    {
        // Masking after each shift drops the sign extension of the signed byte; bits 7, 6 and 5
        // map to result bits 0, 1 and 2, so byte1 = 0xA0 gives 1 | 0 | 4 = 5.
        int byteTmp = (byte1 >> 7) & 0x01;
        byteTmp |= (byte1 >> 5) & 0x02;
        byteTmp |= (byte1 >> 3) & 0x04;
        return byteTmp;
    }

    public int getPkt26Address(int index)
    {
        int result = -1;
        if (packetID == 26)
        {
            // Each triplet is three consecutive payload bytes; index 12 reads data[36] to
            // data[38], the last whole triplet within 40 bytes.
            int offset = index * 3;
            if (offset <= 36)
            {
                // data[offset] bit 2 becomes bit 0 and its bits 4 to 6 become bits 1 to 3;
                // data[offset+1] bits 0 and 1 become bits 4 and 5, giving 0 to 63.
                result = (data[offset] >> 2) & 0x01;
                result |= (data[offset] >> 3) & 0x0E;
                result |= data[offset + 1] << 4
                        & 0x30;
            }
        }
        return result;
    }

    public int getPkt26Mode(int index)
    {
        int result = -1;
        if (packetID == 26)
        {
            int offset = index * 3;
            if (offset <= 36)
            {
                // Bits 2 to 6 of the triplet's second byte, a value from 0 to 31.
                result = (data[offset + 1] >> 2) & 0x1F;
            }
        }
        return result;
    }

    public int getPkt26Data(int index)
    {
        int result = -1;
        if (packetID == 26)
        {
            int offset = index * 3;
            if (offset <= 36)
            {
                // Low seven bits of the triplet's third byte, 0 to 127.
                result = data[offset + 2] & 0x7F;
            }
        }
        return result;
    }

    public int getPkt280Function()
    {
        int result = -1;
        if (packetID == 28 && designation == 0)
        {
            // data[0] bit 2 gives bit 0 and its bits 4 to 6 give bits 1 to 3, the same layout as
            // the low four bits of a triplet address.
            result = (data[0] >> 2) & 0x01;
            result |= (data[0] >> 3) & 0x0E;
        }
        return result;
    }

    public int getPkt280PageCoding()
    {
        int result = -1;
        if (packetID == 28 && designation == 0)
        {
            result = data[1] & 0x03;
        }
        return result;
    }

    public int getPkt280DefaultG0G2()
    {
        int result = -1;
        if (packetID == 28 && designation == 0)
        {
            // data[1] bits 3 to 6 give bits 0 to 3, and data[2] bits 0 to 2 give bits 4 to 6, a
            // 7-bit value.
            result = (data[1] >> 3) & 0x0F;
            result |= (data[2] << 4) & 0x70;
        }
        return result;
    }

    public int getPkt280SecondG0()
    {
        int result = -1;
        if (packetID == 28 && designation == 0)
        {
            // data[2] bits 3 to 6 give bits 0 to 3; data[3] bit 2 gives bit 4, and data[3] bits 4
            // and 5 give bits 5 and 6.
            result = (data[2] >> 3) & 0x0F;
            result |= (data[3] << 2) & 0x10;
            result |= (data[3] << 1) & 0x60;
        }
        return result;
    }

    public int getPkt281CharsetG0()
    {
        int result = -1;
        if (packetID == 28 && designation == 1)
        {
            // data[0] bits 5 and 6 give bits 0 and 1, and data[1] bits 0 to 4 give bits 2 to 6.
            result = (data[0] >> 5) & 0x03;
            result |= data[1] << 2 & 0x7C;
        }
        return result;
    }

    public int getPkt281CharsetG1()
    {
        int result = -1;
        if (packetID == 28 && designation == 1)
        {
            // data[1] bit 6 gives bit 0, and data[2] bits 0 to 5 give bits 1 to 6.
            result = (data[1] >> 6) & 0x01;
            result |= data[2] << 1 & 0x7E;
        }
        return result;
    }

    public int getPkt290Function()
    {
        int result = -1;
        // Decoded exactly like the X/28/0 getters above; only the required packet number, 29,
        // differs.
        if (packetID == 29 && designation == 0)
        {
            result = (data[0] >> 2) & 0x01;
            result |= (data[0] >> 3) & 0x0E;
        }
        return result;
    }

    public int getPkt290PageCoding()
    {
        int result = -1;
        if (packetID == 29 && designation == 0)
        {
            result = data[1] & 0x03;
        }
        return result;
    }

    public int getPkt290DefaultG0G2()
    {
        int result = -1;
        if (packetID == 29 && designation == 0)
        {
            result = (data[1] >> 3) & 0x0F;
            result |= (data[2] << 4) & 0x70;
        }
        return result;
    }

    public int getPkt290SecondG0()
    {
        int result = -1;
        if (packetID == 29 && designation == 0)
        {
            result = (data[2] >> 3) & 0x0F;
            result |= (data[3] << 2) & 0x10;
            result |= (data[3] << 1) & 0x60;
        }
        return result;
    }

    public int getPkt291CharsetG0()
    {
        int result = -1;
        // Same bit layout as the X/28/1 getters, but requires packet number 29 with designation 1.
        if (packetID == 29 && designation == 1)
        {
            result = (data[0] >> 5) & 0x03;
            result |= data[1] << 2 & 0x7C;
        }
        return result;
    }

    public int getPkt291CharsetG1()
    {
        int result = -1;
        if (packetID == 29 && designation == 1)
        {
            result = (data[1] >> 6) & 0x01;
            result |= data[2] << 1 & 0x7E;
        }
        return result;
    }
}
