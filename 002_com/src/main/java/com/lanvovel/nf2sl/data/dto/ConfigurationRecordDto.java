/*
 * Simple id/value pair for one runtime setting, keyed by the int id of its TLV. The value is kept
 * as text whatever the TLV's value kind is.
 */
package com.lanvovel.nf2sl.data.dto;

/**
 * Runtime configuration value stored under the id of its engine configuration TLV.
 */
public class ConfigurationRecordDto {

    private int id;
    private String value;

    public ConfigurationRecordDto() {
    }

    public ConfigurationRecordDto(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Id 7 with value 30 prints as 7=30, and a null value prints as 7=null.
        return id + "=" + value;
    }
}
