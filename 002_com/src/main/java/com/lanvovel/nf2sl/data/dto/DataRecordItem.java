package com.lanvovel.nf2sl.data.dto;

/**
 * One value of a data record together with its template field. The fields are public so that a
 * single instance can be refilled for every value of a record.
 */
public class DataRecordItem {

    public TemplateField field;
    public String value;

    public DataRecordItem() {
    }

    public DataRecordItem(TemplateField field, String value) {
        this.field = field;
        this.value = value;
    }

    /**
     * The template field's length, or the element's own length when the template gives 0.
     */
    public Integer getLength() {
        return field.getLength() != 0 ? field.getLength() : field.getField().getLength();
    }

    @Override
    public String toString() {
        return "DataRecordItem [field=" + field + ", value=" + value + "]";
    }
}
