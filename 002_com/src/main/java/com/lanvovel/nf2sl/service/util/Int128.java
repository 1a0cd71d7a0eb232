/*
 * Holds an unsigned 128-bit value as its high and low 64 bits, with unsigned ordering, value
 * equality and a hex text form; toByteArray gives the big-endian bytes from which
 * ip6StringToInt128 builds it.
 */
package com.lanvovel.nf2sl.service.util;

/**
 * Unsigned 128-bit integer, e.g. an IPv6 address; ordered as unsigned numbers.
 */
public final class Int128 implements Comparable<Int128> {

    private final long high;
    private final long low;

    public Int128(long high, long low) {
        this.high = high;
        this.low = low;
    }

    /**
     * @return 16 bytes, big-endian
     */
    public byte[] toByteArray() {
        byte[] arr = new byte[16];
        System.arraycopy(ByteUtils.longToByteArray(high), 0, arr, 0, 8);
        System.arraycopy(ByteUtils.longToByteArray(low), 0, arr, 8, 8);
        return arr;
    }

    @Override
    public int compareTo(Int128 o) {
        // Unsigned compare ranks a high half of 0x8000000000000000 above 0x7fffffffffffffff, which
        // a signed compare would reverse; the low half decides only when the high halves are
        // equal.
        int res = Long.compareUnsigned(high, o.high);
        return res != 0 ? res : Long.compareUnsigned(low, o.low);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Int128 && ((Int128) o).high == high && ((Int128) o).low == low;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(high) * 31 + Long.hashCode(low);
    }

    /**
     * 32 hex digits.
     */
    @Override
    public String toString() {
        // Each half is zero-padded to 16 digits, e.g. new Int128(0, 255) gives 30 zeros followed
        // by ff.
        return String.format("%016x%016x", high, low);
    }
}
