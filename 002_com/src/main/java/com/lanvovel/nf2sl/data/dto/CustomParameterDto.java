/*
 * Data holder for one custom parameter, which can be built empty, from explicit values, or copied
 * from the CustomParameter entity. The value starts separate from the default and can later be
 * changed by itself. The id is also reached through CustomParameterTypeless.
 */
package com.lanvovel.nf2sl.data.dto;

import com.lanvovel.nf2sl.service.entity.CustomParameter;

/**
 * Custom parameter of a module, service or agent. A new parameter takes its default as value.
 */
public class CustomParameterDto implements CustomParameterTypeless {

    private int id;
    private String description;
    private ParameterTypeDto type;
    private String defaultValue;
    private String value;
    /**
     * No constructor sets this field, so it stays 0 until setPosition is called.
     */
    private int position;

    public CustomParameterDto() {
    }

    /**
     * A default of 300 gives a value of 300 as well. The type is stored as given, so it may be
     * null.
     */
    public CustomParameterDto(int id, String description, ParameterTypeDto type, String defaultValue) {
        this.id = id;
        this.description = description;
        this.type = type;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    /**
     * Copies all but the type, which has another form in the entity.
     */
    public CustomParameterDto(CustomParameter param) {
        // After this copy the type stays null and the position stays 0, because neither is read
        // from the entity. Call setType afterwards when the type is needed.
        this.id = param.getId();
        this.description = param.getDescription();
        this.defaultValue = param.getDefaultValue();
        this.value = param.getValue();
    }

    @Override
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

    public ParameterTypeDto getType() {
        return type;
    }

    public void setType(ParameterTypeDto type) {
        this.type = type;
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

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
