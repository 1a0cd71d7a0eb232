/*
 * Byte-array field type carrying a fixed length and an optional hex mask. Accept dispatches to
 * visitByteArray.
 */
package com.lanvovel.nf2sl.data.dto;

public class TmplByteArrayFieldTypeDto extends TmplFieldTypeDto {

    /**
     * Stays 0 until set.
     */
    private int length;
    /**
     * Hex mask applied to the value; null or empty for none.
     */
    private String mask;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    @Override
    public <R, P> R accept(IFieldTypeVisitor<R, P> visitor, P data) {
        return visitor.visitByteArray(this, data);
    }
}
