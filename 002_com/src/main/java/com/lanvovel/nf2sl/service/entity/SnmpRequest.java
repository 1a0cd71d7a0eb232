package com.lanvovel.nf2sl.service.entity;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A test SNMP get or walk asked for by the user: the agent, the stored credentials to use by
 * name, the OIDs, and the timeout (ms) and retries.
 */
@XmlRootElement(name = "snmpRequest")
@XmlType(name = "snmpRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class SnmpRequest {

    private String address;
    private int port;
    private String credName;
    private List<String> oids;
    private long timeout;
    private int retries;

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getCredName() {
        return credName;
    }

    public List<String> getOids() {
        return oids;
    }

    public long getTimeout() {
        return timeout;
    }

    public int getRetries() {
        return retries;
    }
}
