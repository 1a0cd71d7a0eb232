/*
 * Field type for MPLS label stack entries, with one upper bound for each of the entry's three
 * parts. Accept dispatches to visitMplsLabel.
 */
package com.lanvovel.nf2sl.data.dto;

/**
 * MPLS label stack entry: label, EXP bits and bottom-of-stack bit.
 */
public class TmplMplsLabelFieldTypeDto extends TmplFieldTypeDto {

    /**
     * The bounds are plain ints that stay 0 until set; no check ties them to any bit width.
     */
    private int maxLabelValue;
    private int maxExpValue;
    private int maxSValue;

    public int getMaxLabelValue() {
        return maxLabelValue;
    }

    public void setMaxLabelValue(int maxLabelValue) {
        this.maxLabelValue = maxLabelValue;
    }

    public int getMaxExpValue() {
        return maxExpValue;
    }

    public void setMaxExpValue(int maxExpValue) {
        this.maxExpValue = maxExpValue;
    }

    public int getMaxSValue() {
        return maxSValue;
    }

    public void setMaxSValue(int maxSValue) {
        this.maxSValue = maxSValue;
    }

    @Override
    public <R, P> R accept(IFieldTypeVisitor<R, P> visitor, P data) {
        return visitor.visitMplsLabel(this, data);
    }
}
