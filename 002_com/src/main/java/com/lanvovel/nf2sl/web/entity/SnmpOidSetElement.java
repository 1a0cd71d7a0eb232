/*
 * Moves an SNMP OID set between the service and REST layers. The copy constructor takes only the
 * scalar fields from a SnmpOidSet, while the forest and the link are set separately. A freshly
 * copied element therefore has neither until the caller adds them.
 */
package com.lanvovel.nf2sl.web.entity;

import com.lanvovel.nf2sl.service.entity.SnmpOid;
import com.lanvovel.nf2sl.service.entity.SnmpOidSet;

import java.net.URI;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An SNMP OID set of module 10103 with a link to its OID forest; on save the forest carries the
 * selected OIDs.
 */
@XmlRootElement
public class SnmpOidSetElement {

    /**
     * Public and without accessors, so callers assign the link directly; it is null after either
     * constructor.
     */
    public URI href;

    private long id;
    private String name;
    private String deviceGroup;
    private int interval;
    private String ruleExpr;
    private boolean disabled;
    /**
     * SnmpOid is among TypedContent's inbound classes, so the XML items of this list are read back
     * as SnmpOid objects rather than DOM elements.
     */
    private ListElement<SnmpOid> forest;

    public SnmpOidSetElement() {
    }

    /**
     * Copies the six scalar fields only; href and forest stay null.
     */
    public SnmpOidSetElement(SnmpOidSet set) {
        this.id = set.getId();
        this.name = set.getName();
        this.deviceGroup = set.getDeviceGroup();
        this.interval = set.getInterval();
        this.ruleExpr = set.getRuleExpr();
        this.disabled = set.isDisabled();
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

    public String getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(String deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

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

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public ListElement<SnmpOid> getForest() {
        return forest;
    }

    public void setForest(ListElement<SnmpOid> forest) {
        this.forest = forest;
    }
}
