package com.lanvovel.nf2sl.data.dto;

/**
 * Application setting stored as a code/value pair; the code is the key.
 */
public class ApplicationProperty {

    private String code;
    private String value;

    public ApplicationProperty() {
    }

    public ApplicationProperty(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
