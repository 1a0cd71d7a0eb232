/*
 * SNMP device group holding a name, which keys it, and a free-text description.
 */
package com.lanvovel.nf2sl.data.dto;

/**
 * SNMP device group, keyed by its name.
 */
public class SnmpDeviceGroupDto {

    private String name;
    private String description;

    public SnmpDeviceGroupDto() {
    }

    /**
     * Copies both fields from the given group, which must not be null; the Strings are shared.
     */
    public SnmpDeviceGroupDto(SnmpDeviceGroupDto group) {
        this.name = group.getName();
        this.description = group.getDescription();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
