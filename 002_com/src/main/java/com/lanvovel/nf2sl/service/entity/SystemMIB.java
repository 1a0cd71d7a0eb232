package com.lanvovel.nf2sl.service.entity;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A MIB that ships with the flow engine, by name and its LAST-UPDATED date.
 */
@XmlRootElement(name = "systemMib")
@XmlType(name = "systemMib")
public class SystemMIB {

    private String name;
    private Date lastUpdated;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
