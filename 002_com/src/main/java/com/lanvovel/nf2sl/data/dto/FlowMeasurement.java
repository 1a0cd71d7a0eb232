/*
 * Holds the date, unit and SNMP block count shared by concrete measurements. Being abstract with
 * protected constructors, it is built only through subclasses, while the no-argument constructor
 * and setters let a bean be filled field by field.
 */
package com.lanvovel.nf2sl.data.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Flow volume measured for a time unit or a day, in licence blocks, with the SNMP blocks.
 */
@XmlRootElement(name = "measurement")
public abstract class FlowMeasurement {

    private Date date;
    private long unit;
    private long snmpBlocks;

    protected FlowMeasurement() {
    }

    protected FlowMeasurement(Date date, long unit, long snmpBlocks) {
        this.date = date;
        this.unit = unit;
        this.snmpBlocks = snmpBlocks;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getUnit() {
        return unit;
    }

    public void setUnit(long unit) {
        this.unit = unit;
    }

    public long getSnmpBlocks() {
        return snmpBlocks;
    }

    public void setSnmpBlocks(long snmpBlocks) {
        this.snmpBlocks = snmpBlocks;
    }
}
