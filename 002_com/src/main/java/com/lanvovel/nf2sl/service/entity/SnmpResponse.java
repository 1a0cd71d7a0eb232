package com.lanvovel.nf2sl.service.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The result of a test SNMP get or walk: the number of OIDs returned and their text.
 */
@XmlRootElement(name = "snmpResponse")
@XmlType(name = "snmpResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class SnmpResponse {

    private int oidCount;
    private String text;

    public SnmpResponse() {
    }

    public SnmpResponse(int oidCount, String text) {
        this.oidCount = oidCount;
        this.text = text;
    }

    public void setOidCount(int oidCount) {
        this.oidCount = oidCount;
    }

    public void setText(String text) {
        this.text = text;
    }
}
