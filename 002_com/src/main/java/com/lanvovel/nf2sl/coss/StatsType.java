package com.lanvovel.nf2sl.coss;

/**
 * Kinds of runtime statistics, each requested by its TLV id.
 */
public enum StatsType {

    COMMON(41),
    DEVICES(58);

    private final int tlvValue;

    StatsType(int tlvValue) {
        this.tlvValue = tlvValue;
    }

    public int getTlvValue() {
        return tlvValue;
    }
}
