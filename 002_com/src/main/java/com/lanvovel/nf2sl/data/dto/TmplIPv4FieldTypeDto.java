/*
 * IPv4 field type with no constraints; accept dispatches to visitIPv4.
 */
package com.lanvovel.nf2sl.data.dto;

public class TmplIPv4FieldTypeDto extends TmplFieldTypeDto {

    @Override
    public <R, P> R accept(IFieldTypeVisitor<R, P> visitor, P data) {
        return visitor.visitIPv4(this, data);
    }
}
