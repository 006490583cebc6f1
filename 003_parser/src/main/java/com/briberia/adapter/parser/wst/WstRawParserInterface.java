package com.briberia.adapter.parser.wst;

/**
 * Declares the minimal set of methods to obtain a minimal set of header
 * parameters from a given page/packet. Also supports dedicated packet type
 * support by obtaining the variable list of fields for a multiplexed packet.
 */
public interface WstRawParserInterface
{
    /**
     * Installs the raw packet information to allow data extraction from the
     * raw packet.
     *
     * @param buf the raw packet
     * @param index the offset to the packet in given raw packet
     * @param length the number of packet bytes
     * @throws NullPointerException if the packet array is not allocated
     */
    void init(byte[] buf, int index, int length)
            throws NullPointerException;

    /**
     * Obtains the packet ID.
     *
     * @return the packet id (M) for the current row
     */
    int getPacketID();

    /**
     * Describes the Erase Page flag; this identifies cancellation of the
     * currently selected Page and its replacement by a 'clear' page.
     *
     * @return true if the erase flag is set.
     */
    boolean getEraseFlag();

    /**
     * Describes the News flag; used to advertise that a following insert page
     * contain news items.
     *
     * @return true if the currently received page will have news items.
     */
    boolean getNewsFlag();

    /**
     * Describes the Subtitle flag; used to advertise that the following insert
     * page(s) contain a degree of subtitling information.
     *
     * @return true if the currently received page will have subtitle items.
     */
    boolean getSubtitleFlag();

    /**
     * Obtains the designation code of the last installed packet other than
     * the header packet, or -1 if no such packet has been installed yet.
     *
     * @return the designation code
     */
    int getDesignation();

    /**
     * Obtains the internal data bytes. All data is read as-is; data framing is
     * performed according to the packet ID. The buffer holds exactly 40
     * bytes at all times.
     *
     * @return the buffer of internal data bytes for the current row.
     */
    byte[] getData();

    /*
     * Packet X/0 methods.
     */

    /**
     * Describes the suppress flag of the header packet.
     *
     * @return true if the suppress flag is set.
     */
    boolean getPkt0Suppress();

    /**
     * Describes the update flag of the header packet.
     *
     * @return true if the update flag is set.
     */
    boolean getPkt0Update();

    /**
     * Describes the interrupt flag of the header packet.
     *
     * @return true if the interrupt flag is set.
     */
    boolean getPkt0Interrupt();

    /**
     * Describes the inhibit flag of the header packet.
     *
     * @return true if the inhibit flag is set.
     */
    boolean getPkt0Inhibit();

    /**
     * Describes the magazine serial flag of the header packet.
     *
     * @return true if the serial flag is set.
     */
    boolean getPkt0Serial();

    /**
     * Returns the character set subset transmitted in row 0 of the page.
     * Selection between up to 8 subsets of the character set is given by
     * three control bits.
     *
     * @return the subset
     */
    int getPkt0Subset();

    /*
     * Packet X/26 methods.
     */

    /**
     * Extracts the address of one X/26 triplet.
     * @param index the triplet index to use
     * @return the address code (integer) or -1 if this is not an X/26 packet
     *         or the index is out of range.
     */
    int getPkt26Address(int index);

    /**
     * Extracts the mode of one X/26 triplet.
     * @param index the triplet index to use
     * @return the mode code (integer) or -1 if this is not an X/26 packet
     *         or the index is out of range.
     */
    int getPkt26Mode(int index);

    /**
     * Extracts the data of one X/26 triplet.
     * @param index the triplet index to use
     * @return the data code (integer) or -1 if this is not an X/26 packet
     *         or the index is out of range.
     */
    int getPkt26Data(int index);

    /*
     * Packet X/28/0 and X/28/1
     */

    /**
     * Obtains the function code of an X/28/0 packet.
     * @return the code (integer) or -1 if this is not an X/28/0 packet.
     */
    int getPkt280Function();

    /**
     * Obtains the page coding of an X/28/0 packet.
     * @return the code (integer) or -1 if this is not an X/28/0 packet.
     */
    int getPkt280PageCoding();

    /**
     * Obtains default G0 and G2 set designation.
     * @return the code (integer) or -1 if this is not an X/28/0 packet.
     */
    int getPkt280DefaultG0G2();

    /**
     * Obtains second G0 set designation and national option sub-set.
     * @return the code (integer) or -1 if this is not an X/28/0 packet.
     */
    int getPkt280SecondG0();

    /**
     * Obtains the G0 character set designation.
     * @return the code (integer) or -1 if this is not an X/28/1 packet.
     */
    int getPkt281CharsetG0();

    /**
     * Obtains the G1 character set designation.
     * @return the code (integer) or -1 if this is not an X/28/1 packet.
     */
    int getPkt281CharsetG1();

    /*
     * Packet X/29/0 and X/29/1
     */

    /**
     * Obtains the function code of an X/29/0 packet.
     * @return the code (integer) or -1 if this is not an X/29/0 packet.
     */
    int getPkt290Function();

    /**
     * Obtains the page coding of an X/29/0 packet.
     * @return the code (integer) or -1 if this is not an X/29/0 packet.
     */
    int getPkt290PageCoding();

    /**
     * Obtains default G0 and G2 set designation.
     * @return the code (integer) or -1 if this is not an X/29/0 packet.
     */
    int getPkt290DefaultG0G2();

    /**
     * Obtains second G0 set designation and national option sub-set.
     * @return the code (integer) or -1 if this is not an X/29/0 packet.
     */
    int getPkt290SecondG0();

    /**
     * Obtains the G0 character set designation.
     * @return the code (integer) or -1 if this is not an X/29/1 packet.
     */
    int getPkt291CharsetG0();

    /**
     * Obtains the G1 character set designation.
     * @return the code (integer) or -1 if this is not an X/29/1 packet.
     */
    int getPkt291CharsetG1();
}
