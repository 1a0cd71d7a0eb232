/*
 * Holds one SNMP OID set as a mutable bean. It can be built empty, from id, name and interval
 * alone, or by copying every field from a SnmpOidSetElement of the web layer. The getters and
 * setters give plain field access with no checks.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.web.entity.SnmpOidSetElement;

/**
 * An SNMP OID set of module 10103: the device group it polls every interval seconds and the rule
 * expression applied to the polled values.
 */
public class SnmpOidSet {

    private long id;
    private String name;
    /**
     * Polling period in seconds; no range is checked here, so zero or negative values are stored
     * as given.
     */
    private int interval;
    private String deviceGroup;
    private String ruleExpr;
    /**
     * Defaults to false, so a set built with the three-argument constructor is enabled.
     */
    private boolean disabled;

    public SnmpOidSet() {
    }

    /**
     * Leaves deviceGroup and ruleExpr null until they are set.
     */
    public SnmpOidSet(long id, String name, int interval) {
        this.id = id;
        this.name = name;
        this.interval = interval;
    }

    /**
     * Hands id, name and interval to the three-argument constructor, then copies the other three
     * fields. A null element throws NullPointerException at the first getter call.
     */
    public SnmpOidSet(SnmpOidSetElement element) {
        this(element.getId(), element.getName(), element.getInterval());
        this.deviceGroup = element.getDeviceGroup();
        this.ruleExpr = element.getRuleExpr();
        this.disabled = element.isDisabled();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(String deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public String getRuleExpr() {
        return ruleExpr;
    }

    public void setRuleExpr(String ruleExpr) {
        this.ruleExpr = ruleExpr;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
