/*
 * Numeric field type bounded by a long minimum and maximum. Accept dispatches to visitNumber. The
 * subclasses for duration and unsigned 64-bit values reuse these same two bounds.
 */
package com.lanvovel.nf2sl.data.dto;

public class TmplNumberFieldTypeDto extends TmplFieldTypeDto {

    private long minValue;
    private long maxValue;

    public TmplNumberFieldTypeDto() {
    }

    /**
     * Stores the bounds as given, without checking that minValue is not above maxValue.
     */
    public TmplNumberFieldTypeDto(String code, long minValue, long maxValue) {
        super(code);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public long getMinValue() {
        return minValue;
    }

    public void setMinValue(long minValue) {
        this.minValue = minValue;
    }

    public long getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(long maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    public <R, P> R accept(IFieldTypeVisitor<R, P> visitor, P data) {
        return visitor.visitNumber(this, data);
    }
}
