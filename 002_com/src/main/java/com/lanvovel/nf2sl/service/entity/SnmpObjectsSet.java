/*
 * Represents one SNMP OID set in YAML import and export form: name, enabled flag, device group,
 * polling interval, rule expression and its list of SnmpObject entries. The JsonPropertyOrder
 * annotation fixes the key order in exported YAML, with objects last.
 */
package com.lanvovel.nf2sl.service.entity;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * An SNMP OID set of module 10103 in its YAML import/export form, objects included.
 */
@JsonPropertyOrder({"name", "enabled", "deviceGroup", "interval", "ruleExpr", "objects"})
public class SnmpObjectsSet {

    private String name;
    private boolean enabled;
    // A group referred to by its name as text. This class does not resolve or check the name.
    private String deviceGroup;
    private int interval;
    private String ruleExpr;
    // Null until set. An exported set with no objects may then show the key with a null value.
    private List<SnmpObject> objects;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(String deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    /**
     * Polling interval, seconds.
     */
    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getRuleExpr() {
        return ruleExpr;
    }

    public void setRuleExpr(String ruleExpr) {
        this.ruleExpr = ruleExpr;
    }

    public List<SnmpObject> getObjects() {
        return objects;
    }

    public void setObjects(List<SnmpObject> objects) {
        this.objects = objects;
    }
}
