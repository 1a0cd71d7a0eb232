package com.lanvovel.nf2sl.data.dto;

/**
 * Number of seconds written as a duration text; the bounds are in seconds.
 */
public class TmplDurationFieldTypeDto extends TmplNumberFieldTypeDto {

    public TmplDurationFieldTypeDto() {
    }

    public TmplDurationFieldTypeDto(String code, long minValue, long maxValue) {
        super(code, minValue, maxValue);
    }

    @Override
    public <R, P> R accept(IFieldTypeVisitor<R, P> visitor, P data) {
        return visitor.visitDuration(this, data);
    }
}
