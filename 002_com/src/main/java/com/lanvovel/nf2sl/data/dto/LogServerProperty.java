package com.lanvovel.nf2sl.data.dto;

/**
 * Property of an output; the id is the ordinal of the output type's property definition enum.
 * encryptedPassword carries the stored form of a PASSWORD value while the value is plain.
 */
public class LogServerProperty {

    private int id;
    private BaseType type;
    private String value;
    private String encryptedPassword;

    public LogServerProperty() {
    }

    public LogServerProperty(int id, BaseType type, String value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public BaseType getType() {
        return type;
    }

    public void setType(BaseType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }
}
