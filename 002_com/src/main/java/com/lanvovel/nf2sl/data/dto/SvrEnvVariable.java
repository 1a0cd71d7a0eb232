package com.lanvovel.nf2sl.data.dto;

/**
 * Environment variable given to the flow engine process. Ids are the list positions from 1.
 */
public class SvrEnvVariable {

    private int id;
    private String name;
    private String value;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * name=value, the form Runtime.exec takes.
     */
    @Override
    public String toString() {
        return name + '=' + (value != null ? value : "");
    }
}
