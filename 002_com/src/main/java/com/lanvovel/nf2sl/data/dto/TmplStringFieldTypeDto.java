/*
 * String field type constrained by an optional regular expression. Accept dispatches to
 * visitString; the password subclass reuses this type.
 */
package com.lanvovel.nf2sl.data.dto;

public class TmplStringFieldTypeDto extends TmplFieldTypeDto {

    /**
     * Pattern the whole value must match; null or empty means any text.
     */
    private String regexp;

    public TmplStringFieldTypeDto() {
    }

    /**
     * The password subclass passes null here, which means any text is accepted.
     */
    public TmplStringFieldTypeDto(String code, String regexp) {
        super(code);
        this.regexp = regexp;
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    @Override
    public <R, P> R accept(IFieldTypeVisitor<R, P> visitor, P data) {
        return visitor.visitString(this, data);
    }
}
