/*
 * IPv6 field type with no constraints; accept dispatches to visitIPv6.
 */
package com.lanvovel.nf2sl.data.dto;

public class TmplIPv6FieldTypeDto extends TmplFieldTypeDto {

    @Override
    public <R, P> R accept(IFieldTypeVisitor<R, P> visitor, P data) {
        return visitor.visitIPv6(this, data);
    }
}
