package com.lanvovel.nf2sl.data.dto;

import java.util.List;

/**
 * Fields a converter can write to its output.
 */
public class OutputTemplateDto {

    private List<OutputTemplateField> fields;

    public List<OutputTemplateField> getFields() {
        return fields;
    }

    public void setFields(List<OutputTemplateField> fields) {
        this.fields = fields;
    }
}
