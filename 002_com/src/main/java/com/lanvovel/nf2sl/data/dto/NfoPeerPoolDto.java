package com.lanvovel.nf2sl.data.dto;

/**
 * Load-balancer pool of peers. Ids run from 0 to 63; a negative id marks a pool not yet stored.
 */
public class NfoPeerPoolDto {

    private int id;
    private String name;
    private String configTag;

    public NfoPeerPoolDto() {
    }

    public NfoPeerPoolDto(int id, String name) {
        this.id = id;
        this.name = name;
    }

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

    public String getConfigTag() {
        return configTag;
    }

    public void setConfigTag(String configTag) {
        this.configTag = configTag;
    }
}
