/*
 * Sets, clears and tests bit 0x8000 of a TLV type id, which marks the TLV as a section holding
 * nested TLVs.
 */
package com.lanvovel.nf2sl.coss.io;

/**
 * TLV utility class.
 */
public class TlvUtils {

    /**
     * TLV section flag.
     */
    private static final int SECTION_FLAG = 0x8000;

    public static boolean isSection(int tlvType) {
        return (tlvType & SECTION_FLAG) != 0;
    }

    public static int addSectionFlag(int tlvType) {
        return tlvType | SECTION_FLAG;
    }

    public static int removeSectionFlag(int tlvType) {
        // OR then XOR clears the bit whether or not it was set, e.g. 0x8005 and 0x0005 both give
        // 0x0005.
        return (tlvType | SECTION_FLAG) ^ SECTION_FLAG;
    }

}
