package com.lanvovel.nf2sl.data.dto;

/**
 * String kept encrypted in data sets and masked in output.
 */
public class TmplPasswordFieldTypeDto extends TmplStringFieldTypeDto {

    public TmplPasswordFieldTypeDto() {
    }

    public TmplPasswordFieldTypeDto(String code) {
        super(code, null);
    }

    @Override
    public <R, P> R accept(IFieldTypeVisitor<R, P> visitor, P data) {
        return visitor.visitPassword(this, data);
    }
}
