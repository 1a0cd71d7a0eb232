/*
 * Field-format type with no constraints; accept dispatches to visitFieldFormat.
 */
package com.lanvovel.nf2sl.data.dto;

public class TmplFieldFormatTypeDto extends TmplFieldTypeDto {

    @Override
    public <R, P> R accept(IFieldTypeVisitor<R, P> visitor, P data) {
        return visitor.visitFieldFormat(this, data);
    }
}
