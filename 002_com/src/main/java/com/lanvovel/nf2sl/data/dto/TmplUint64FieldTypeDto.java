package com.lanvovel.nf2sl.data.dto;

/**
 * Number whose bounds are read as unsigned 64-bit values.
 */
public class TmplUint64FieldTypeDto extends TmplNumberFieldTypeDto {

    @Override
    public <R, P> R accept(IFieldTypeVisitor<R, P> visitor, P data) {
        return visitor.visitUint64(this, data);
    }
}
