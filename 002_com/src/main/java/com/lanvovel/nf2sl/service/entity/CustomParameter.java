/*
 * A plain mutable holder for a parameter's id, description, default value, current value and field
 * type. It is built empty or from a DTO and can be shallow-copied through clone.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.CustomParameterDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldTypeDto;

/**
 * A module, service or agent parameter whose value is typed by a template field type.
 */
public class CustomParameter implements Cloneable {

    private int id;
    private String description;
    private String defaultValue;
    private String value;
    private TmplFieldTypeDto type;

    public CustomParameter() {
    }

    /**
     * Copies all but the type, which has its own representation in the DTO.
     */
    public CustomParameter(CustomParameterDto dto) {
        // After this constructor the type field stays null until setType is called.
        this.id = dto.getId();
        this.description = dto.getDescription();
        this.defaultValue = dto.getDefaultValue();
        this.value = dto.getValue();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public TmplFieldTypeDto getType() {
        return type;
    }

    public void setType(TmplFieldTypeDto type) {
        this.type = type;
    }

    @Override
    public CustomParameter clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone and the original refer to the same
        // TmplFieldTypeDto instance. Because the class implements Cloneable, super.clone does not
        // throw here, even though the signature still declares the checked exception.
        return (CustomParameter) super.clone();
    }
}
