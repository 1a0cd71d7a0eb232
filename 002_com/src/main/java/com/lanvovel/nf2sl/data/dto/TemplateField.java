package com.lanvovel.nf2sl.data.dto;

/**
 * One field of a template: the element and its length in this template (0 means the element's
 * own length).
 */
public class TemplateField {

    private TmplFieldDefinitionDto field;
    private int length;

    public TemplateField() {
    }

    public TemplateField(TmplFieldDefinitionDto field, int length) {
        this.field = field;
        this.length = length;
    }

    public TmplFieldDefinitionDto getField() {
        return field;
    }

    public void setField(TmplFieldDefinitionDto field) {
        this.field = field;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public String toString() {
        return field + "(" + length + ")";
    }
}
