/*
 * Array-of-unsigned-32-bit-values field type with no constraints; accept dispatches to
 * visitUInt32Array.
 */
package com.lanvovel.nf2sl.data.dto;

public class TmplUInt32ArrayTypeDto extends TmplFieldTypeDto {

    @Override
    public <R, P> R accept(IFieldTypeVisitor<R, P> visitor, P data) {
        return visitor.visitUInt32Array(this, data);
    }
}
