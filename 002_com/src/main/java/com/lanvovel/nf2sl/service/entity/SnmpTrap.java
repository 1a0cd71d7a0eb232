package com.lanvovel.nf2sl.service.entity;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An SNMP trap input port of the flow engine. Id is the 1-based position in the stored list and
 * version the list's modification time, which together detect concurrent changes.
 */
@XmlRootElement(name = "snmpTrap")
@XmlType(name = "snmpTrap")
public class SnmpTrap {

    private int id;
    private long version;
    private int port;
    private String description;
    private boolean enabled;

    public SnmpTrap() {
    }

    public SnmpTrap(int id, int port, String description, boolean enabled) {
        this.id = id;
        this.port = port;
        this.description = description;
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
