package com.lanvovel.nf2sl.coss;

/**
 * Meta info of one TLV type: its id, display name, whether it belongs to the static
 * configuration, and its value kind.
 */
public class TlvObjectMetaInfo {

    private int id;
    private String name;
    private boolean isStatic;
    private TlvType type;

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

    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    public TlvType getType() {
        return type;
    }

    public void setType(TlvType type) {
        this.type = type;
    }
}
