package com.lanvovel.nf2sl.data.dto;

/**
 * Field type of a template field definition, identified by its code. The subclasses carry the
 * type's constraints; a bare instance only refers to a stored type by code.
 */
public class TmplFieldTypeDto {

    private String code;
    private String name;

    public TmplFieldTypeDto() {
    }

    public TmplFieldTypeDto(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public <R, P> R accept(IFieldTypeVisitor<R, P> visitor, P data) {
        throw new UnsupportedOperationException("Field type without constraints: " + code);
    }
}
