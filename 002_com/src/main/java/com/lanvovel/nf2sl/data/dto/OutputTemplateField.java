/*
 * One field of an output template: numeric id, label, description and key flag. OutputTemplateDto
 * and ModuleOutput hold lists of these.
 */
package com.lanvovel.nf2sl.data.dto;

/**
 * Output template field. Key fields must always be part of a module output.
 */
public class OutputTemplateField {

    private int id;
    private String label;
    private String description;
    /**
     * Defaults to false.
     */
    private boolean key;

    public OutputTemplateField() {
    }

    /**
     * Sets only the id, leaving label and description null and key false.
     */
    public OutputTemplateField(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }
}
