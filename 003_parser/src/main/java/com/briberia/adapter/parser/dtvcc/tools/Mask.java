package com.briberia.adapter.parser.dtvcc.tools;

/**
 * Static mask variable for CEA-708 interpretation
 */
public final class Mask {

    public static final int MASK_1_BIT = 0x1;
    public static final int MASK_2_BITS = 0x3;
    public static final int MASK_3_BITS = 0x7;
    public static final int MASK_4_BITS = 0xF;
    public static final int MASK_5_BITS = 0x1F;
    public static final int MASK_6_BITS = 0x3F;
    public static final int MASK_7_BITS = 0x7F;
    public static final int MASK_8_BITS = 0xFF;

    /**
     * All bits set except bit 0, so ANDing clears the lowest bit. For example, 0x7 &
     * MASK_NOT_1_BIT gives 0x6.
     */
    public static final int MASK_NOT_1_BIT = 0xFFFFFFFE;


    /**
     * Extract bit
     *
     * @param value Integer to mask
     * @param shift Offset
     * @param mask  mask to apply
     */
    public static final int extract(int value, int shift, int mask) {
        // The unsigned shift fills with zeros even for negative values. For example, extract(0xB4,
        // 4, MASK_4_BITS) gives 0xB.
        return (value >>> shift) & mask;
    }
}
